// Stand-in for the app's backend server: the plain HTML pages (manual, one record's heart rate, the records).
package stubserver;

import java.io.File;
import java.util.List;
import java.util.Map;

class Pages {

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + title + "</title></head><body><h2>" + title + "</h2>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String manual() {
        return page("使用说明",
                "<ol><li>注册并登录：输入手机号，获取短信验证码后设置密码。</li>"
                + "<li>添加设备：在设备页扫描设备二维码完成绑定，可设为默认设备。</li>"
                + "<li>添加用户：填写测试用户的基本信息、生活习惯和病史，可设为默认用户。</li>"
                + "<li>开始测试：贴好电极，连接设备后开始采集，测试结束后数据自动上传。</li>"
                + "<li>查看报告：在历史记录中选择一次测试，查看心率、心率变异性和医师建议。</li></ol>");
    }

    /** Mean of the one-minute averages that have beats. */
    private static long meanRate(Map<String, Object> analysis) {
        double sum = 0;
        int count = 0;
        for (Object o : (List<?>) analysis.get("heart_rate_1_min_avg")) {
            double d = (Double) o;
            if (d > 0) {
                sum += d;
                count++;
            }
        }
        return count == 0 ? 0 : Math.round(sum / count);
    }

    static String heartRate(EcgServer server, String userId, String start) throws Exception {
        StringBuilder html = new StringBuilder();
        for (Map<String, String> t : server.store().tests()) {
            // the app sends a placeholder user id, so the record is found by its start time
            if (!t.get("startdatetime").equals(start)) continue;
            if (userId != null && !userId.equals(t.get("userid")) && !userId.matches("A{18}")) continue;
            File f = server.store().datFile(t.get("userid"), t.get("deviceid"), t.get("startdatetime"));
            html.append("<p>测试时间：").append(esc(start)).append("　用户：").append(esc(t.get("userid"))).append("</p>");
            if (!f.isFile() || f.length() == 0) {
                html.append("<p>暂无心电数据</p>");
                continue;
            }
            Map<String, Object> analysis = server.analyze(f);
            html.append("<p>平均心率：").append(meanRate(analysis)).append(" 次/分</p><table border=\"1\"><tr><th>分钟</th><th>平均心率</th></tr>");
            List<?> mins = (List<?>) analysis.get("heart_rate_1_min_avg");
            for (int i = 0; i < mins.size(); i++) {
                html.append("<tr><td>").append(i + 1).append("</td><td>").append(Math.round((Double) mins.get(i))).append("</td></tr>");
            }
            html.append("</table>");
        }
        return page("心率分析", html.length() == 0 ? "<p>没有找到这次测试</p>" : html.toString());
    }

    static String records(EcgServer server, String userId) throws Exception {
        StringBuilder html = new StringBuilder("<table border=\"1\"><tr><th>测试时间</th><th>用户</th><th>时长(分钟)</th><th>平均心率</th></tr>");
        int n = 0;
        for (Map<String, String> t : server.store().tests()) {
            if (userId != null && !userId.equals(t.get("userid"))) continue;
            File f = server.store().datFile(t.get("userid"), t.get("deviceid"), t.get("startdatetime"));
            long pages = f.length() / Store.pageBytes(f.getName());
            html.append("<tr><td>").append(esc(t.get("startdatetime"))).append("</td><td>").append(esc(t.get("userid")))
                    .append("</td><td>").append((pages + 5) / 6).append("</td><td>")
                    .append(f.isFile() && f.length() > 0 ? String.valueOf(meanRate(server.analyze(f))) : "—").append("</td></tr>");
            n++;
        }
        return page("历史数据", n == 0 ? "<p>暂无测试记录</p>" : html.append("</table>").toString());
    }
}
