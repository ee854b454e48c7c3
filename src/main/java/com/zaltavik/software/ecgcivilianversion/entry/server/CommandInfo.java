/*
 * Loads a command table from the command.json asset into one shared instance with Gson, then uses
 * it to list command names, build the command text to send for a chosen name, and turn a received
 * byte answer into readable text. getCommandInfo must run first and succeed, because
 * getArrayQuestName, getRealQuest and getRealAnswer all read the static commandInfo field without
 * checking it. The info, data and control lists share one shape: a name, a code, a media tag, an
 * addition tag that picks a suffix, an expected answer length and a list of field rules for
 * decoding. Names are ordered info, then data, then control, and the integer subscript of
 * getRealQuest refers to that order. getRealAnswer scans the error list first, then the three
 * quest lists in the same order.
 */
package com.zaltavik.software.ecgcivilianversion.entry.server;

import android.content.Context;
import android.util.Log;

import com.zaltavik.software.brsbtlibrary.myapi.FormatCast;
import com.zaltavik.software.brsbtlibrary.util.IOStreamUtil;
import com.zaltavik.software.ecgcivilianversion.util.GatherArgumentsSetting;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Gson fills the instance fields straight from JSON keys of the same names. The two static fields
 * hold the shared parsed instance and the settings object that a duration suffix needs.
 */
public class CommandInfo {
    private String protoversion;
    /**
     * Searched first by all three static lookups. Gson leaves this null when the JSON has no
     * infoquest key, and the lookups then throw when they iterate it.
     */
    private List<InfoquestEntity> infoquest;
    private List<ControlquestEntity> controlquest;
    private String version;
    /**
     * Checked before any quest list in getRealAnswer. Each entry pairs a header string with a
     * message prefix.
     */
    private List<ErroranswerEntity> erroranswer;
    private List<DataquestEntity> dataquest;
    /**
     * Shared by all instances and assigned in the constructor. Only the $YMDHFS suffix in
     * getRealQuest reads it, so it is null until an instance has been built.
     */
    private static GatherArgumentsSetting gatherArgumentsSetting;
    /**
     * Cached result of the first successful parse, read and written under the class lock in
     * getCommandInfo.
     */
    private static CommandInfo commandInfo = null;

    /**
     * Gson calls this no-argument constructor when parsing, so each parse also fetches the
     * settings singleton into the static field.
     */
    private CommandInfo() {
        gatherArgumentsSetting = GatherArgumentsSetting.getInstance();
    }

    /**
     * Returns the shared table, parsing it only while no instance is cached. The asset is opened
     * and read under the class lock on each call, but later calls return the same object. Any
     * exception, such as a missing asset or malformed JSON, is logged and leaves commandInfo
     * unchanged, so a failed first load returns null.
     */
    public static CommandInfo getCommandInfo(Context context) {
        synchronized (CommandInfo.class) {
            try {
                InputStream is = context.getAssets().open("command.json");
                String text = IOStreamUtil.readText(is);
                // Once an instance is cached, the freshly read text is ignored. Later edits to the
                // asset are not reflected in the table.
                if (commandInfo == null) {
                    Gson gson = new Gson();
                    commandInfo = gson.fromJson(text, CommandInfo.class);
                }
            } catch (Exception e) {
                Log.d("readFromAssets", e.toString());
            }
        }
        return commandInfo;
    }

    /**
     * Lists the names of entries whose questmedia is "blue" or "both", in the order info, data,
     * control; entries with any other media tag are left out. Positions in the returned array are
     * the subscripts getRealQuest accepts, so changing this order or this filter changes which
     * command a given subscript selects. Duplicate names are kept, and empty lists give an empty
     * array.
     */
    public static String[] getArrayQuestName() {
        ArrayList<String> commands = new ArrayList<>();
        for (CommandInfo.InfoquestEntity ie : commandInfo.getInfoquest()) {
            // The non-short-circuit | evaluates both equals calls, which gives the same result as
            // || here. questmedia must not be null.
            if (ie.getQuestmedia().equals("blue") | ie.getQuestmedia().equals("both")) {
                commands.add(ie.getQuestname());
            }
        }
        for (CommandInfo.DataquestEntity de : commandInfo.getDataquest()) {
            if (de.getQuestmedia().equals("blue") | de.getQuestmedia().equals("both")) {
                commands.add(de.getQuestname());
            }
        }
        for (CommandInfo.ControlquestEntity ce : commandInfo.getControlquest()) {
            if (ce.getQuestmedia().equals("blue") | ce.getQuestmedia().equals("both")) {
                commands.add(ce.getQuestname());
            }
        }
        // Copies the collected names, element by element, into an array of the same size.
        String[] arrayCommands = new String[commands.size()];
        for (int i = 0; i < commands.size(); i++) {
            arrayCommands[i] = commands.get(i);
        }
        return arrayCommands;
    }

    /**
     * Maps a position in getArrayQuestName to the command text to send. All entries in the three
     * lists whose name equals the name at that position are examined, whatever their media tag.
     * Each match overwrites command, so for a name repeated across lists the control match wins
     * over data, and data over info. Returns the empty string when nothing matches or when the
     * matched tag is none of the four handled values. A subscript outside the array throws
     * ArrayIndexOutOfBoundsException at the first comparison it reaches.
     */
    public static String getRealQuest(int subscript) {
        String command = "";
        for (CommandInfo.InfoquestEntity ie : commandInfo.getInfoquest()) {
            // getArrayQuestName is rebuilt for each entry compared. It yields the same array each
            // time while the table is unchanged.
            if (ie.getQuestname().equals(getArrayQuestName()[subscript])) {
                // An empty addition tag sends questcode unchanged.
                if (ie.getQuestadditon().equals("")) {
                    command = ie.getQuestcode();
                    if (ie.getQuestadditon().equals("IMMED")) {
                        break;
                    }
                } else if (ie.getQuestadditon().equals("$YMDHFS")) {
                    command = ie.getQuestcode() + FormatCast.getDate(true);
                    //增加采集时长命令
                    command = command + gatherArgumentsSetting.getDurationMode();
                    if (ie.getQuestadditon().equals("IMMED")) {
                        break;
                    }
                } else if (ie.getQuestadditon().equals("$USEID18")) {
                    command = ie.getQuestcode();
                    if (ie.getQuestadditon().equals("IMMED")) {
                        break;
                    }
                } else if (ie.getQuestadditon().equals("$CHANNEL")) {
                    // $CHANNEL appends the fixed text "01" and then "ffffff", so a questcode of
                    // "A0" gives "A001ffffff".
                    command = ie.getQuestcode() + "01" + "ffffff";
                    if (ie.getQuestadditon().equals("IMMED")) {
                        break;
                    }
                }
            }
        }
        // Data entries are checked after info entries, so a data entry with the same name replaces
        // the info result.
        for (CommandInfo.DataquestEntity de : commandInfo.getDataquest()) {
            if (de.getQuestname().equals(getArrayQuestName()[subscript])) {
                if (de.getQuestadditon().equals("")) {
                    command = de.getQuestcode();
                    if (de.getQuestadditon().equals("IMMED")) {
                        break;
                    }
                } else if (de.getQuestadditon().equals("$YMDHFS")) {
                    command = de.getQuestcode() + FormatCast.getDate(true);
                    //增加采集时长命令
                    command = command + gatherArgumentsSetting.getDurationMode();
                    if (de.getQuestadditon().equals("IMMED")) {
                        break;
                    }
                } else if (de.getQuestadditon().equals("$USEID18")) {
                    command = de.getQuestcode();
                    if (de.getQuestadditon().equals("IMMED")) {
                        break;
                    }
                } else if (de.getQuestadditon().equals("$CHANNEL")) {
                    command = de.getQuestcode() + "01" + "ffffff";
                    if (de.getQuestadditon().equals("IMMED")) {
                        break;
                    }
                }
            }
        }
        // Control entries are checked last, so their match decides the result when a name appears
        // in more than one list.
        for (CommandInfo.ControlquestEntity ce : commandInfo.getControlquest()) {
            if (ce.getQuestname().equals(getArrayQuestName()[subscript])) {
                if (ce.getQuestadditon().equals("")) {
                    command = ce.getQuestcode();
                    if (ce.getQuestadditon().equals("IMMED")) {
                        break;
                    }
                } else if (ce.getQuestadditon().equals("$YMDHFS")) {
                    command = ce.getQuestcode() + FormatCast.getDate(true);
                    //增加采集时长命令
                    command = command + gatherArgumentsSetting.getDurationMode();
                    if (ce.getQuestadditon().equals("IMMED")) {
                        break;
                    }
                } else if (ce.getQuestadditon().equals("$USEID18")) {
                    command = ce.getQuestcode();
                    if (ce.getQuestadditon().equals("IMMED")) {
                        break;
                    }
                } else if (ce.getQuestadditon().equals("$CHANNEL")) {
                    command = ce.getQuestcode() + "01" + "ffffff";
                    if (ce.getQuestadditon().equals("IMMED")) {
                        break;
                    }
                }
            }
        }
        return command;
    }

    /**
     * Turns a received answer into text. The first two bytes form a header. An error entry whose
     * errcode equals the header's string wins first and returns its message followed by the hex
     * string of the whole answer. Otherwise the answer is decoded, field by field after the
     * header, by the first info, data or control entry that has media "both" or "blue", a code
     * matching the header, and answerlen equal to the answer length minus two. An entry with a
     * matching code but a different length is passed over.
     */
    public static String getRealAnswer(byte[] answer) {
        //截取答案中的前两位
        byte[] header = new byte[]{};
        // Answers shorter than two bytes keep the empty header and are compared using it. This
        // also avoids reading answer[1] from a one-byte answer.
        if (answer.length > 1) {
            header = new byte[]{answer[0], answer[1]};
        }
        String answerString;
        // Read offset into answer. It advances only inside the branch that decodes and returns, so
        // it is 0 when decoding of the chosen entry begins.
        int sub = 0;
        for (ErroranswerEntity ee : commandInfo.getErroranswer()) {
            // errcode is compared as text with the header's string form. Its spelling in the JSON
            // must therefore match what FormatCast.bytesToHexString produces for those two bytes.
            if (ee.getErrcode().equals(FormatCast.bytesToHexString(header))) {
                answerString = ee.getErrmsg() + FormatCast.bytesToHexString(answer);
                return answerString;
            }
        }
        for (CommandInfo.InfoquestEntity ie : commandInfo.getInfoquest()) {
            // && binds looser than |, so this reads as (media is both or blue) and (code matches
            // header). The code string goes through getHexBytes and back to a string, so its JSON
            // spelling is compared in the same form as the header.
            if (ie.getQuestmedia().equals("both") | ie.getQuestmedia().equals("blue") && FormatCast.bytesToHexString(FormatCast.getHexBytes(ie.getQuestcode())).equals(FormatCast.bytesToHexString(header))) {
                answerString = ie.getQuestname();
                // answerlen counts only the bytes after the two-byte header, so answerlen 6
                // matches an 8-byte answer. The field lengths in answerinfo must add up to at most
                // answerlen, or the loops below index past the end of answer.
                if (ie.getAnswerlen() == answer.length - 2) {
                    // Skips the two header bytes, so the first field is read from index 2.
                    sub = sub + 2;
                    for (CommandInfo.InfoquestEntity.AnswerinfoEntity ae : ie.getAnswerinfo()) {
                        // Fields are consumed in list order, and each one advances sub by its
                        // answerinfolen.
                        if (ae.getAnswerinforule().equals("hex")) {
                            answerString = answerString + ae.getAnswerinfodesc() + ":";
                            for (int i = sub; i < ae.getAnswerinfolen() + sub; i++) {
                                // & 0xff turns the signed byte into 0 to 255, and a single-digit
                                // result gets a leading zero. The digits are lowercase as
                                // Integer.toHexString gives them, so bytes 0x0A and 0xFF yield
                                // "0aff".
                                answerString = answerString + (Integer.toHexString(answer[i] & 0xff).length() < 2 ? "0" + Integer.toHexString(answer[i] & 0xff) : Integer.toHexString(answer[i] & 0xff));
                            }
                            answerString = answerString + " ";
                            sub = sub + ae.getAnswerinfolen();
                        } else if (ae.getAnswerinforule().equals("map")) {
                            answerString = answerString + ae.getAnswerinfodesc() + ":";
                            for (int i = sub; i < ae.getAnswerinfolen() + sub; i++) {
                                // The switch reads answer[sub], the field's first byte, on every
                                // pass. A field of length n therefore appends the looked-up text n
                                // times.
                                switch (answer[sub]) {
                                    case 0:
                                        answerString = answerString + ae.getAnswerinfoexplain().getZerozero();
                                        break;
                                    case 1:
                                        answerString = answerString + ae.getAnswerinfoexplain().getZeroone();
                                        break;
                                    case 2:
                                        answerString = answerString + ae.getAnswerinfoexplain().getZerotwo();
                                        break;
                                    case 3:
                                        answerString = answerString + ae.getAnswerinfoexplain().getZerothree();
                                        break;
                                }
                            }
                            answerString = answerString + " ";
                            sub = sub + ae.getAnswerinfolen();
                        } else if (ae.getAnswerinforule().equals("dec")) {
                            answerString = answerString + ae.getAnswerinfodesc() + ":";
                            int value = 0;
                            for (int i = sub; i < ae.getAnswerinfolen() + sub; i++) {
                                // The shift is the number of bytes after i within the field, times
                                // 8. The int value is exact only for fields of up to 3 bytes, or 4
                                // bytes with a first byte below 0x80; a larger first byte sets the
                                // sign bit and prints a negative number.
                                value |= (answer[i] & 0xff) << (((ae.getAnswerinfolen() + sub) - i - 1) * 8);
                            }
                            answerString = answerString + value;
                            answerString = answerString + " ";
                            sub = sub + ae.getAnswerinfolen();
                        } else if (ae.getAnswerinforule().equals("ascii")) {
                            answerString = answerString + ae.getAnswerinfodesc() + ":";
                            for (int i = sub; i < ae.getAnswerinfolen() + sub; i++) {
                                answerString = answerString + (char) answer[i];
                            }
                            answerString = answerString + " ";
                            sub = sub + ae.getAnswerinfolen();
                        } else if (ae.getAnswerinforule().equals("time")) {
                            answerString = answerString + ae.getAnswerinfodesc() + ":20";
                            for (int i = sub; i < ae.getAnswerinfolen() + sub; i++) {
                                answerString = answerString + (Integer.toString(answer[i] & 0xff).length() < 2 ? "0" + Integer.toString(answer[i] & 0xff) : Integer.toString(answer[i] & 0xff));
                            }
                            answerString = answerString + " ";
                            sub = sub + ae.getAnswerinfolen();
                        } else if (ae.getAnswerinforule().equals("")) {
                            sub = sub + ae.getAnswerinfolen();
                        }
                    }
                    // The result is the entry name followed by a "desc:value " piece for each
                    // decoded field, each piece ending in a space.
                    return answerString;
                }
            }
        }
        // Data entries are tried only when no info entry both matched the header and had the right
        // length.
        for (CommandInfo.DataquestEntity de : commandInfo.getDataquest()) {
            if (de.getQuestmedia().equals("both") | de.getQuestmedia().equals("blue") && FormatCast.bytesToHexString(FormatCast.getHexBytes(de.getQuestcode())).equals(FormatCast.bytesToHexString(header))) {
                answerString = de.getQuestname();
                // Same length rule as for info entries: answerlen excludes the two header bytes.
                if (de.getAnswerlen() == answer.length - 2) {
                    sub = sub + 2;
                    for (CommandInfo.DataquestEntity.AnswerinfoEntity ae : de.getAnswerinfo()) {
                        // These rule tests are separate ifs checked after sub has moved, not an
                        // else-if chain. A rule string equals at most one of them, so each field
                        // is still decoded once.
                        if (ae.getAnswerinforule().equals("hex")) {
                            answerString = answerString + ae.getAnswerinfodesc() + ":";
                            for (int i = sub; i < ae.getAnswerinfolen() + sub; i++) {
                                answerString = answerString + (Integer.toHexString(answer[i] & 0xff).length() < 2 ? "0" + Integer.toHexString(answer[i] & 0xff) : Integer.toHexString(answer[i] & 0xff));
                            }
                            sub = sub + ae.getAnswerinfolen();
                            answerString = answerString + " ";
                        }
                        if (ae.getAnswerinforule().equals("map")) {
                            answerString = answerString + ae.getAnswerinfodesc() + ":";
                            for (int i = sub; i < ae.getAnswerinfolen() + sub; i++) {
                                // As in the info branch, the map switch reads the field's first
                                // byte on every pass.
                                switch (answer[sub]) {
                                    case 0:
                                        answerString = answerString + ae.getAnswerinfoexplain().getZerozero();
                                        break;
                                    case 1:
                                        answerString = answerString + ae.getAnswerinfoexplain().getZeroone();
                                        break;
                                    case 2:
                                        answerString = answerString + ae.getAnswerinfoexplain().getZerotwo();
                                        break;
                                    case 3:
                                        answerString = answerString + ae.getAnswerinfoexplain().getZerothree();
                                        break;
                                }
                            }
                            answerString = answerString + " ";
                            sub = sub + ae.getAnswerinfolen();
                        }
                        if (ae.getAnswerinforule().equals("dec")) {
                            answerString = answerString + ae.getAnswerinfodesc() + ":";
                            int value = 0;
                            for (int i = sub; i < ae.getAnswerinfolen() + sub; i++) {
                                // Same big-endian assembly as for info entries, with the same int
                                // range limits.
                                value |= (answer[i] & 0xff) << (((ae.getAnswerinfolen() + sub) - i - 1) * 8);
                            }
                            answerString = answerString + value;
                            answerString = answerString + " ";
                            sub = sub + ae.getAnswerinfolen();
                        }
                        if (ae.getAnswerinforule().equals("ascii")) {
                            answerString = answerString + ae.getAnswerinfodesc() + ":";
                            for (int i = sub; i < ae.getAnswerinfolen() + sub; i++) {
                                answerString = answerString + (char) answer[i];
                            }
                            answerString = answerString + " ";
                            sub = sub + ae.getAnswerinfolen();
                        }
                        if (ae.getAnswerinforule().equals("time")) {
                            answerString = answerString + ae.getAnswerinfodesc() + ":20";
                            for (int i = sub; i < ae.getAnswerinfolen() + sub; i++) {
                                // Same "20" prefix and two-digit decimal padding as the info
                                // branch.
                                answerString = answerString + (Integer.toString(answer[i] & 0xff).length() < 2 ? "0" + Integer.toString(answer[i] & 0xff) : Integer.toString(answer[i] & 0xff));
                            }
                            answerString = answerString + " ";
                            sub = sub + ae.getAnswerinfolen();
                        }
                        if (ae.getAnswerinforule().equals("")) {
                            sub = sub + ae.getAnswerinfolen();
                        }
                    }
                    return answerString;
                }
            }
        }
        // Control entries are the last quest list tried before the fallback.
        for (CommandInfo.ControlquestEntity ce : commandInfo.getControlquest()) {
            if (ce.getQuestmedia().equals("both") | ce.getQuestmedia().equals("blue") && FormatCast.bytesToHexString(FormatCast.getHexBytes(ce.getQuestcode())).equals(FormatCast.bytesToHexString(header))) {
                answerString = ce.getQuestname();
                if (ce.getAnswerlen() == answer.length - 2) {
                    sub = sub + 2;
                    // Fields are decoded by the same rules and offsets as for data entries.
                    for (CommandInfo.ControlquestEntity.AnswerinfoEntity ae : ce.getAnswerinfo()) {
                        if (ae.getAnswerinforule().equals("hex")) {
                            answerString = answerString + ae.getAnswerinfodesc() + ":";
                            for (int i = sub; i < ae.getAnswerinfolen() + sub; i++) {
                                answerString = answerString + (Integer.toHexString(answer[i] & 0xff).length() < 2 ? "0" + Integer.toHexString(answer[i] & 0xff) : Integer.toHexString(answer[i] & 0xff));
                            }
                            answerString = answerString + " ";
                            sub = sub + ae.getAnswerinfolen();
                        }
                        if (ae.getAnswerinforule().equals("map")) {
                            answerString = answerString + ae.getAnswerinfodesc() + ":";
                            for (int i = sub; i < ae.getAnswerinfolen() + sub; i++) {
                                // As in the other branches, the map switch reads the field's first
                                // byte on every pass.
                                switch (answer[sub]) {
                                    case 0:
                                        answerString = answerString + ae.getAnswerinfoexplain().getZerozero();
                                        break;
                                    case 1:
                                        answerString = answerString + ae.getAnswerinfoexplain().getZeroone();
                                        break;
                                    case 2:
                                        answerString = answerString + ae.getAnswerinfoexplain().getZerotwo();
                                        break;
                                    case 3:
                                        answerString = answerString + ae.getAnswerinfoexplain().getZerothree();
                                        break;
                                }
                            }
                            answerString = answerString + " ";
                            sub = sub + ae.getAnswerinfolen();
                        }
                        if (ae.getAnswerinforule().equals("dec")) {
                            answerString = answerString + ae.getAnswerinfodesc() + ":";
                            int value = 0;
                            for (int i = sub; i < ae.getAnswerinfolen() + sub; i++) {
                                value |= (answer[i] & 0xff) << (((ae.getAnswerinfolen() + sub) - i - 1) * 8);
                            }
                            answerString = answerString + value;
                            answerString = answerString + " ";
                            sub = sub + ae.getAnswerinfolen();
                        }
                        if (ae.getAnswerinforule().equals("ascii")) {
                            answerString = answerString + ae.getAnswerinfodesc() + ":";
                            for (int i = sub; i < ae.getAnswerinfolen() + sub; i++) {
                                answerString = answerString + (char) answer[i];
                            }
                            answerString = answerString + " ";
                            sub = sub + ae.getAnswerinfolen();
                        }
                        if (ae.getAnswerinforule().equals("time")) {
                            answerString = answerString + ae.getAnswerinfodesc() + ":20";
                            for (int i = sub; i < ae.getAnswerinfolen() + sub; i++) {
                                answerString = answerString + (Integer.toString(answer[i] & 0xff).length() < 2 ? "0" + Integer.toString(answer[i] & 0xff) : Integer.toString(answer[i] & 0xff));
                            }
                            answerString = answerString + " ";
                            sub = sub + ae.getAnswerinfolen();
                        }
                        if (ae.getAnswerinforule().equals("")) {
                            sub = sub + ae.getAnswerinfolen();
                        }
                    }
                    return answerString;
                }
            }
        }
        // Reached when no error or quest entry matched the header, or when every header match had
        // a different length. The fixed prefix is followed by the hex string of the whole answer.
        answerString = "解析错误:" + FormatCast.bytesToHexString(answer);
        return answerString;
    }

    /**
     * Gson assigns fields directly by reflection, so parsing does not go through these setters.
     */
    public void setProtoversion(String protoversion) {
        this.protoversion = protoversion;
    }

    public void setInfoquest(List<InfoquestEntity> infoquest) {
        this.infoquest = infoquest;
    }

    public void setControlquest(List<ControlquestEntity> controlquest) {
        this.controlquest = controlquest;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setErroranswer(List<ErroranswerEntity> erroranswer) {
        this.erroranswer = erroranswer;
    }

    public void setDataquest(List<DataquestEntity> dataquest) {
        this.dataquest = dataquest;
    }

    public String getProtoversion() {
        return protoversion;
    }

    /**
     * Returns the field itself, not a copy, and the static lookups iterate it directly.
     */
    public List<InfoquestEntity> getInfoquest() {
        return infoquest;
    }

    public List<ControlquestEntity> getControlquest() {
        return controlquest;
    }

    public String getVersion() {
        return version;
    }

    public List<ErroranswerEntity> getErroranswer() {
        return erroranswer;
    }

    public List<DataquestEntity> getDataquest() {
        return dataquest;
    }

    /**
     * Mirrors one object of the JSON infoquest array. Data and control entries have identical
     * fields and are read the same way.
     */
    public class InfoquestEntity {
        /**
         * Media tag. Only "blue" and "both" put the entry's name in getArrayQuestName and let
         * getRealAnswer match it.
         */
        private String questmedia;
        private List<AnswerinfoEntity> answerinfo;
        /**
         * Number of answer bytes after the two-byte header; getRealAnswer requires an exact match.
         */
        private int answerlen;
        private String answertype;
        private String questname;
        /**
         * Tag that picks the suffix in getRealQuest: empty, $YMDHFS, $USEID18 or $CHANNEL.
         */
        private String questadditon;
        /**
         * Command code text. It is sent as is or with a suffix, and converted with getHexBytes to
         * match answer headers.
         */
        private String questcode;

        public void setQuestmedia(String questmedia) {
            this.questmedia = questmedia;
        }

        public void setAnswerinfo(List<AnswerinfoEntity> answerinfo) {
            this.answerinfo = answerinfo;
        }

        public void setAnswerlen(int answerlen) {
            this.answerlen = answerlen;
        }

        public void setAnswertype(String answertype) {
            this.answertype = answertype;
        }

        public void setQuestname(String questname) {
            this.questname = questname;
        }

        public void setQuestadditon(String questadditon) {
            this.questadditon = questadditon;
        }

        public void setQuestcode(String questcode) {
            this.questcode = questcode;
        }

        public String getQuestmedia() {
            return questmedia;
        }

        public List<AnswerinfoEntity> getAnswerinfo() {
            return answerinfo;
        }

        public int getAnswerlen() {
            return answerlen;
        }

        public String getAnswertype() {
            return answertype;
        }

        public String getQuestname() {
            return questname;
        }

        public String getQuestadditon() {
            return questadditon;
        }

        public String getQuestcode() {
            return questcode;
        }

        /**
         * Describes one field of the answer after the header. Fields are decoded in list order.
         */
        public class AnswerinfoEntity {
            private int answerinfonum;
            /**
             * One of hex, map, dec, ascii, time or the empty string, as handled in getRealAnswer.
             */
            private String answerinforule;
            /**
             * Label written before the colon in the decoded text.
             */
            private String answerinfodesc;
            /**
             * Byte count of the field. getRealAnswer advances its read offset by this amount.
             */
            private int answerinfolen;
            private AnswerinfoexplainEntity answerinfoexplain;

            public void setAnswerinfoexplain(AnswerinfoexplainEntity answerinfoexplain) {
                this.answerinfoexplain = answerinfoexplain;
            }

            public void setAnswerinforule(String answerinforule) {
                this.answerinforule = answerinforule;
            }

            public void setAnswerinfodesc(String answerinfodesc) {
                this.answerinfodesc = answerinfodesc;
            }

            public void setAnswerinfolen(int answerinfolen) {
                this.answerinfolen = answerinfolen;
            }

            public void setAnswerinfonum(int answerinfonum) {
                this.answerinfonum = answerinfonum;
            }

            public AnswerinfoexplainEntity getAnswerinfoexplain() {
                return answerinfoexplain;
            }

            public String getAnswerinforule() {
                return answerinforule;
            }

            public String getAnswerinfodesc() {
                return answerinfodesc;
            }

            public int getAnswerinfolen() {
                return answerinfolen;
            }

            public int getAnswerinfonum() {
                return answerinfonum;
            }

            public class AnswerinfoexplainEntity {
                @SerializedName("03")
                private String zerothree;
                @SerializedName("02")
                private String zerotwo;
                @SerializedName("01")
                private String zeroone;
                @SerializedName("00")
                private String zerozero;

                public String getZeroone() {
                    return zeroone;
                }

                public String getZerothree() {
                    return zerothree;
                }

                public String getZerotwo() {
                    return zerotwo;
                }

                public String getZerozero() {
                    return zerozero;
                }
            }
        }
    }

    /**
     * Same layout as InfoquestEntity, for the controlquest array. Control entries are searched
     * last in both getRealQuest and getRealAnswer.
     */
    public class ControlquestEntity {
        private String questmedia;
        private List<AnswerinfoEntity> answerinfo;
        private int answerlen;
        private String answertype;
        private String questname;
        private String questadditon;
        /**
         * Converted with getHexBytes and compared with the answer header to select this entry.
         */
        private String questcode;

        public void setQuestmedia(String questmedia) {
            this.questmedia = questmedia;
        }

        public void setAnswerinfo(List<AnswerinfoEntity> answerinfo) {
            this.answerinfo = answerinfo;
        }

        public void setAnswerlen(int answerlen) {
            this.answerlen = answerlen;
        }

        public void setAnswertype(String answertype) {
            this.answertype = answertype;
        }

        public void setQuestname(String questname) {
            this.questname = questname;
        }

        public void setQuestadditon(String questadditon) {
            this.questadditon = questadditon;
        }

        public void setQuestcode(String questcode) {
            this.questcode = questcode;
        }

        public String getQuestmedia() {
            return questmedia;
        }

        public List<AnswerinfoEntity> getAnswerinfo() {
            return answerinfo;
        }

        public int getAnswerlen() {
            return answerlen;
        }

        public String getAnswertype() {
            return answertype;
        }

        public String getQuestname() {
            return questname;
        }

        public String getQuestadditon() {
            return questadditon;
        }

        public String getQuestcode() {
            return questcode;
        }

        /**
         * Field layout for control answers, decoded with the same rules as the info and data
         * layouts.
         */
        public class AnswerinfoEntity {
            private int answerinfonum;
            private String answerinforule;
            private String answerinfodesc;
            private int answerinfolen;
            private AnswerinfoexplainEntity answerinfoexplain;

            public void setAnswerinfoexplain(AnswerinfoexplainEntity answerinfoexplain) {
                this.answerinfoexplain = answerinfoexplain;
            }

            public void setAnswerinforule(String answerinforule) {
                this.answerinforule = answerinforule;
            }

            public void setAnswerinfodesc(String answerinfodesc) {
                this.answerinfodesc = answerinfodesc;
            }

            public void setAnswerinfolen(int answerinfolen) {
                this.answerinfolen = answerinfolen;
            }

            public void setAnswerinfonum(int answerinfonum) {
                this.answerinfonum = answerinfonum;
            }

            public AnswerinfoexplainEntity getAnswerinfoexplain() {
                return answerinfoexplain;
            }

            public String getAnswerinforule() {
                return answerinforule;
            }

            public String getAnswerinfodesc() {
                return answerinfodesc;
            }

            public int getAnswerinfolen() {
                return answerinfolen;
            }

            public int getAnswerinfonum() {
                return answerinfonum;
            }

            /**
             * Map texts keyed by JSON "00" to "03", picked by byte values 0 to 3.
             */
            public class AnswerinfoexplainEntity {
                @SerializedName("03")
                private String zerothree;
                @SerializedName("02")
                private String zerotwo;
                @SerializedName("01")
                private String zeroone;
                @SerializedName("00")
                private String zerozero;

                public String getZeroone() {
                    return zeroone;
                }

                public String getZerothree() {
                    return zerothree;
                }

                public String getZerotwo() {
                    return zerotwo;
                }

                public String getZerozero() {
                    return zerozero;
                }
            }
        }
    }

    /**
     * Entry of the erroranswer array. errcode is compared as text with the answer header, and on a
     * match errmsg is placed before the hex of the whole answer.
     */
    public class ErroranswerEntity {
        private String errmsg;
        private String errcode;

        public void setErrcode(String errcode) {
            this.errcode = errcode;
        }

        public void setErrmsg(String errmsg) {
            this.errmsg = errmsg;
        }

        public String getErrcode() {
            return errcode;
        }

        public String getErrmsg() {
            return errmsg;
        }
    }

    /**
     * Same layout as InfoquestEntity, for the dataquest array. It is searched after the info list
     * and before the control list.
     */
    public class DataquestEntity {
        private String questmedia;
        private List<AnswerinfoEntity> answerinfo;
        private int answerlen;
        private String answertype;
        private String questname;
        private String questadditon;
        /**
         * Converted with getHexBytes and compared with the answer header to select this entry.
         */
        private String questcode;

        public void setQuestmedia(String questmedia) {
            this.questmedia = questmedia;
        }

        public void setAnswerinfo(List<AnswerinfoEntity> answerinfo) {
            this.answerinfo = answerinfo;
        }

        public void setAnswerlen(int answerlen) {
            this.answerlen = answerlen;
        }

        public void setAnswertype(String answertype) {
            this.answertype = answertype;
        }

        public void setQuestname(String questname) {
            this.questname = questname;
        }

        public void setQuestadditon(String questadditon) {
            this.questadditon = questadditon;
        }

        public void setQuestcode(String questcode) {
            this.questcode = questcode;
        }

        public String getQuestmedia() {
            return questmedia;
        }

        public List<AnswerinfoEntity> getAnswerinfo() {
            return answerinfo;
        }

        public int getAnswerlen() {
            return answerlen;
        }

        public String getAnswertype() {
            return answertype;
        }

        public String getQuestname() {
            return questname;
        }

        public String getQuestadditon() {
            return questadditon;
        }

        public String getQuestcode() {
            return questcode;
        }

        /**
         * Field layout for data answers. Field lengths must add up to at most answerlen.
         */
        public class AnswerinfoEntity {
            private int answerinfonum;
            private String answerinforule;
            private String answerinfodesc;
            private int answerinfolen;
            private AnswerinfoexplainEntity answerinfoexplain;

            public void setAnswerinfoexplain(AnswerinfoexplainEntity answerinfoexplain) {
                this.answerinfoexplain = answerinfoexplain;
            }

            public void setAnswerinforule(String answerinforule) {
                this.answerinforule = answerinforule;
            }

            public void setAnswerinfodesc(String answerinfodesc) {
                this.answerinfodesc = answerinfodesc;
            }

            public void setAnswerinfolen(int answerinfolen) {
                this.answerinfolen = answerinfolen;
            }

            public void setAnswerinfonum(int answerinfonum) {
                this.answerinfonum = answerinfonum;
            }

            public AnswerinfoexplainEntity getAnswerinfoexplain() {
                return answerinfoexplain;
            }

            public String getAnswerinforule() {
                return answerinforule;
            }

            public String getAnswerinfodesc() {
                return answerinfodesc;
            }

            public int getAnswerinfolen() {
                return answerinfolen;
            }

            public int getAnswerinfonum() {
                return answerinfonum;
            }

            /**
             * Map texts keyed by JSON "00" to "03", picked by byte values 0 to 3.
             */
            public class AnswerinfoexplainEntity {
                @SerializedName("03")
                private String zerothree;
                @SerializedName("02")
                private String zerotwo;
                @SerializedName("01")
                private String zeroone;
                @SerializedName("00")
                private String zerozero;

                public String getZeroone() {
                    return zeroone;
                }

                public String getZerothree() {
                    return zerothree;
                }

                public String getZerotwo() {
                    return zerotwo;
                }

                public String getZerozero() {
                    return zerozero;
                }
            }
        }
    }
}
