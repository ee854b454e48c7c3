// Stand-in for the app's backend server: the heart-rate / HRV analysis of a stored ECG recording.
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Analysis {
    static final int FS = 100;
    static final double COUNTS_PER_MV = 20972.0;

    /** Samples in mV of the first channel (six-lead files interleave two channels). */
    static double[] samples(byte[] raw, boolean six) {
        int n = raw.length / 3 / (six ? 2 : 1);
        double[] x = new double[n];
        for (int i = 0; i < n; i++) {
            int k = (six ? 2 * i : i) * 3;
            int v = ((raw[k] & 0xff) << 16) | ((raw[k + 1] & 0xff) << 8) | (raw[k + 2] & 0xff);
            x[i] = (v - 0x800000) / COUNTS_PER_MV;
        }
        return x;
    }

    /** The signal less its 0.6-s moving average. */
    static double[] baseline(double[] x) {
        double[] sum = new double[x.length + 1];
        for (int i = 0; i < x.length; i++) sum[i + 1] = sum[i] + x[i];
        double[] y = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            int a = Math.max(0, i - 30), b = Math.min(x.length, i + 31);
            y[i] = x[i] - (sum[b] - sum[a]) / (b - a);
        }
        return y;
    }

    /** R peaks: squared slope integrated over 100 ms, threshold 0.3 x the maximum of each 10-s block, 250 ms refractory. */
    static List<Integer> rPeaks(double[] y) {
        int n = y.length;
        double[] e = new double[n];
        for (int i = 1; i < n - 1; i++) e[i] = (y[i + 1] - y[i - 1]) * (y[i + 1] - y[i - 1]);
        double[] s = new double[n];
        double acc = 0;
        for (int i = 0; i < n; i++) {
            acc += e[i] - (i >= 10 ? e[i - 10] : 0);
            s[Math.max(0, i - 5)] = acc;
        }
        List<Integer> peaks = new ArrayList<>();
        int last = -1000;
        for (int block = 0; block < n; block += 10 * FS) {
            int end = Math.min(n, block + 10 * FS);
            double max = 0;
            for (int i = block; i < end; i++) max = Math.max(max, s[i]);
            if (max < 0.005) continue;
            double thr = 0.3 * max;
            for (int i = block; i < end; i++) {
                if (s[i] <= thr) continue;
                int j = i;
                while (j < n - 1 && s[j + 1] > thr) j++;
                int best = -1;
                for (int k = Math.max(0, i - 5); k <= Math.min(n - 1, j + 5); k++) {
                    if (best < 0 || y[k] > y[best]) best = k;
                }
                if (best - last >= FS / 4) {
                    peaks.add(best);
                    last = best;
                }
                i = j;
            }
        }
        return peaks;
    }

    /** Peak position between samples, from a parabola through the peak and its neighbours. */
    static double refine(double[] y, int p) {
        if (p < 1 || p >= y.length - 1) return p;
        double d = y[p - 1] - 2 * y[p] + y[p + 1];
        return d < 0 ? p + 0.5 * (y[p - 1] - y[p + 1]) / d : p;
    }

    static double mean(List<Double> v) {
        double s = 0;
        for (double d : v) s += d;
        return v.isEmpty() ? 0 : s / v.size();
    }

    static double sd(List<Double> v) {
        if (v.size() < 2) return 0;
        double m = mean(v), s = 0;
        for (double d : v) s += (d - m) * (d - m);
        return Math.sqrt(s / (v.size() - 1));
    }

    static double r2(double d) {
        return Math.round(d * 100) / 100.0;
    }

    /** LF and HF power (ms^2) of an RR series: linear resampling at 4 Hz, mean removed, plain DFT. */
    static double[] bands(List<Double> t, List<Double> rr) {
        double fs = 4, t0 = t.get(0);
        int n = (int) ((t.get(t.size() - 1) - t0) * fs) + 1;
        if (n < 16) return new double[]{0, 0};
        double[] x = new double[n];
        int k = 0;
        double m = 0;
        for (int i = 0; i < n; i++) {
            double ti = t0 + i / fs;
            while (k < t.size() - 2 && t.get(k + 1) < ti) k++;
            double f = (ti - t.get(k)) / (t.get(k + 1) - t.get(k));
            x[i] = rr.get(k) + Math.max(0, Math.min(1, f)) * (rr.get(k + 1) - rr.get(k));
            m += x[i] / n;
        }
        double lf = 0, hf = 0, df = fs / n;
        for (int j = 1; j * df <= 0.4; j++) {
            double re = 0, im = 0;
            for (int i = 0; i < n; i++) {
                double a = 2 * Math.PI * j * i / n;
                re += (x[i] - m) * Math.cos(a);
                im -= (x[i] - m) * Math.sin(a);
            }
            double p = 2 * (re * re + im * im) / (fs * n) * df;
            if (j * df >= 0.15) hf += p;
            else if (j * df >= 0.04) lf += p;
        }
        return new double[]{lf, hf};
    }

    /** The analysis JSON (HeartRateInfo's shape) of one stored recording. */
    static Map<String, Object> analyze(byte[] raw, boolean six, String startDate) throws Exception {
        double[] x = samples(raw, six);
        double[] y = baseline(x);
        List<Integer> peaks = rPeaks(y);
        int n = x.length;

        List<Map<String, Object>> realTime = new ArrayList<>();
        List<Double> nn = new ArrayList<>(), times = new ArrayList<>();
        List<Integer> at = new ArrayList<>();
        for (int k = 1; k < peaks.size(); k++) {
            double rr = (refine(y, peaks.get(k)) - refine(y, peaks.get(k - 1))) * 1000.0 / FS;
            if (rr < 300 || rr > 2000) continue;
            Map<String, Object> hr = new LinkedHashMap<>();
            hr.put("heart_rate", String.valueOf(Math.round(60000 / rr)));
            hr.put("sample_index", peaks.get(k));
            realTime.add(hr);
            nn.add(rr);
            times.add(peaks.get(k) / (double) FS);
            at.add(peaks.get(k));
        }

        Map<String, Object> r = new LinkedHashMap<>();
        r.put("heart_rate_1_min_avg", averages(nn, at, n, 60 * FS));
        r.put("heart_rate_5_min_avg", averages(nn, at, n, 300 * FS));
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        Date start = f.parse(startDate);
        r.put("ecg_start_time", startDate);
        r.put("ecg_end_time", f.format(new Date(start.getTime() + n * 1000L / FS)));
        // all stored samples / 100: the app divides it by 2 again for six-lead files
        r.put("ecg_duration", raw.length / 3 / FS);

        if (nn.size() >= 3) {
            // 5-minute segments for SDANN, SDNNI and the spectrum
            List<List<Double>> segRr = new ArrayList<>(), segT = new ArrayList<>();
            for (int i = 0; i < nn.size(); i++) {
                int s = at.get(i) / (300 * FS);
                while (segRr.size() <= s) {
                    segRr.add(new ArrayList<Double>());
                    segT.add(new ArrayList<Double>());
                }
                segRr.get(s).add(nn.get(i));
                segT.get(s).add(times.get(i));
            }
            List<Double> means = new ArrayList<>(), sds = new ArrayList<>();
            double lf = 0, hf = 0;
            int used = 0;
            for (int s = 0; s < segRr.size(); s++) {
                if (segRr.get(s).size() < 3) continue;
                means.add(mean(segRr.get(s)));
                sds.add(sd(segRr.get(s)));
                double[] b = bands(segT.get(s), segRr.get(s));
                lf += b[0];
                hf += b[1];
                used++;
            }
            lf /= Math.max(1, used);
            hf /= Math.max(1, used);
            Map<String, Object> fd = new LinkedHashMap<>();
            fd.put("HF", r2(hf));
            fd.put("HF_norm", r2(lf + hf > 0 ? 100 * hf / (lf + hf) : 0));
            fd.put("LF", r2(lf));
            fd.put("LF_norm", r2(lf + hf > 0 ? 100 * lf / (lf + hf) : 0));
            fd.put("LFHF_ratio", r2(hf > 0 ? lf / hf : 0));
            r.put("HRV_FD_params", fd);

            List<Double> diff = new ArrayList<>();
            int nn50 = 0;
            double sq = 0;
            for (int i = 1; i < nn.size(); i++) {
                double d = nn.get(i) - nn.get(i - 1);
                diff.add(d);
                sq += d * d;
                if (Math.abs(d) > 50) nn50++;
            }
            double sdnn = sd(nn);
            // Poincare plot: E1 = SD1, E2 = SD2, E3 = SD1/SD2
            double sd1 = Math.sqrt(0.5) * sd(diff);
            double sd2 = Math.sqrt(Math.max(0, 2 * sdnn * sdnn - sd1 * sd1));
            Map<String, Object> nl = new LinkedHashMap<>();
            nl.put("E1", r2(sd1));
            nl.put("E2", r2(sd2));
            nl.put("E3", r2(sd2 > 0 ? sd1 / sd2 : 0));
            r.put("HRV_NL_params", nl);

            Map<String, Object> td = new LinkedHashMap<>();
            td.put("NN50", (double) nn50);
            td.put("PNN50", r2(100.0 * nn50 / diff.size()));
            td.put("RMSSD", r2(Math.sqrt(sq / diff.size())));
            td.put("SDANN", r2(sd(means)));
            td.put("SDNN", r2(sdnn));
            td.put("SDNNI", r2(mean(sds)));
            r.put("HRV_TD_params", td);
        }
        r.put("heart_rate_real_time", realTime);

        // energy of each minute: sum of the squared baseline-free signal over the minute, in mV^2*s
        List<Map<String, Object>> energy = new ArrayList<>();
        for (int m = 0; m * 60 * FS < n; m++) {
            double e = 0;
            for (int i = m * 60 * FS; i < Math.min(n, (m + 1) * 60 * FS); i++) e += y[i] * y[i];
            Map<String, Object> em = new LinkedHashMap<>();
            em.put("energy", r2(e / FS));
            em.put("this_minute", m);
            energy.add(em);
        }
        r.put("energy_meta", energy);
        return r;
    }

    /** Mean rate (60000 / mean RR) of each window of the given length; 0 for a window without beats. */
    static List<Double> averages(List<Double> nn, List<Integer> at, int n, int window) {
        List<Double> out = new ArrayList<>();
        for (int w = 0; w * window < n; w++) {
            List<Double> in = new ArrayList<>();
            for (int i = 0; i < nn.size(); i++) {
                if (at.get(i) / window == w) in.add(nn.get(i));
            }
            out.add(in.isEmpty() ? 0.0 : r2(60000 / mean(in)));
        }
        return out;
    }
}
