/*
 * Runs greeting commands over an IMAP conversation and updates Greeting objects from the replies.
 * The caller passes in the PrintWriter and BufferedReader, and every public method both writes
 * commands and reads their replies through them. getAllUids lists the UIDs in the selected
 * mailbox. updateMeta and updateFlags fill type, duration and flag fields for each greeting.
 * downloadAmr decodes a stored greeting into an app file, while uploadGreeting and storeNewFlags
 * send a greeting and its flags back. Most methods read and log any leftover lines while
 * BaseCall.isReadyDelayed reports data, so stale replies do not mix with the next command's reply.
 */
package be.obravia.kpng.visualvoicemail.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64OutputStream;

import be.obravia.kpng.visualvoicemail.Utils.Base64EncodeLengthStream;
import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.Utils.NullOutputStream;
import be.obravia.kpng.visualvoicemail.data.api.calls.BaseCall;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.Greeting;
import be.obravia.kpng.visualvoicemail.data.database.repos.GreetingsRepo;

import com.google.common.io.ByteStreams;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * GreetingsParser
 * Singleton sending greeting commands over the IMAP connection and parsing the responses
 */
public class GreetingsParser {

    /**
     * Created on the first getInstance call and then reused for the life of the process.
     */
    private static GreetingsParser mInstance;
    private static final String TAG = "obravia_vvm";
    private static final char[] MULTIPART_CHARS = ("-_1234567890abcdefghijklmnopqrstuvwxyz" +
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ").toCharArray();
    private SimpleDateFormat mDateFormat;

    private GreetingsParser() {
        mDateFormat = new SimpleDateFormat("EEEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
    }

    /**
     * Builds the single instance lazily and returns the same object on every later call.
     */
    public static GreetingsParser getInstance() {
        if (mInstance == null) {
            mInstance = new GreetingsParser();
        }
        return mInstance;
    }

    /**
     * For each greeting in turn it sends one header FETCH and reads lines until that command's
     * tagged reply arrives. It changes the passed objects in place and returns the same list.
     */
    public List<Greeting> updateMeta(List<Greeting> pGreetingList, PrintWriter pWriter,
                                     BufferedReader pReader)
            throws IOException {

        // For Loop: fetch the duration & type of a message
        for (Greeting greeting :
                pGreetingList) {
            DebugLogger.getInstance().log(TAG, "Fetching Header");
            // BODY.PEEK reads the headers without setting the \Seen flag on the server; the
            // serverId becomes the UID in the command.
            String tmpLine = "05 UID FETCH " + greeting.getServerId() + " BODY.PEEK[HEADER]";
            DebugLogger.getInstance().log(TAG, tmpLine);
            pWriter.println(tmpLine);
            BaseCall.blockingSleepUntilReadyOrTimeout(pReader, 3200);
            while (true) {
                tmpLine = pReader.readLine();
                DebugLogger.getInstance().log(TAG, tmpLine);
                // The value is the text between the first and second colon, trimmed. For example
                // "X-CNS-Greeting-Type: normal-greeting" gives "normal-greeting".
                if (tmpLine.contains("X-CNS-Greeting-Type")) {
                    String[] split = tmpLine.split(":");
                    greeting.setType(split[1].trim());
                } else if (tmpLine.contains("Duration")) {
                    String[] splits = tmpLine.split(":");
                    greeting.setDurationS(Integer.valueOf(splits[1].trim()));
                }
                // The tagged reply to the "05" sent above ends the loop, whether OK, NO or BAD; a
                // null line at end of stream throws instead.
                if (tmpLine.startsWith("05 ")) {
                    break;
                } else {
                    // readLine blocks anyway; the short pause only spaces out reads while the
                    // server is still sending.
                    if (!pReader.ready()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        }

        // Reads and logs whatever is still pending after the last tagged reply, so the next
        // command starts with an empty reader.
        while (BaseCall.isReadyDelayed(pReader)) {
            String tmpLine = pReader.readLine();
            DebugLogger.getInstance().log(TAG, tmpLine);
        }
        return pGreetingList;
    }

    /**
     * Sends a FLAGS fetch for each greeting that has a non-empty serverId and sets the two flag
     * fields from the untagged reply. Greetings with an empty id are left untouched.
     */
    public List<Greeting> updateFlags(List<Greeting> pGreetingList, PrintWriter pWriter,
                                      BufferedReader pReader) throws IOException {
        GreetingsRepo mRepo = (GreetingsRepo) DatabaseManager.getInstance().getRepository(Greeting.class);
        String tmpLine = "";
        for (int i = 0; i < pGreetingList.size(); i++) {
            Greeting greeting = pGreetingList.get(i);
            if (!greeting.getServerId().equals("")) {
                DebugLogger.getInstance().log(TAG, "Fetching flags for greeting: " + greeting.getServerId());
                String strCommand = "05 UID FETCH " + greeting.getServerId() + " FLAGS";
                pWriter.println(strCommand);
                BaseCall.blockingSleepUntilReadyOrTimeout(pReader);
                while (true) {
                    tmpLine = pReader.readLine();
                    DebugLogger.getInstance().log(TAG, tmpLine);
                    // Both flags are reset before parsing, so a flag missing from the reply clears
                    // the stored value.
                    if (tmpLine.startsWith("*")) {
                        greeting.setHasGreetingsFlag(false);
                        greeting.setIsDeleted(false);
                        // The 8 skips the text " FLAGS (" itself, and the end index drops the two
                        // closing parentheses. For example "* 1 FETCH (UID 7 FLAGS
                        // ($CNS-Greeting-On))" gives "$CNS-Greeting-On".
                        int start = tmpLine.lastIndexOf(" FLAGS (") + 8;
                        String strFlag = tmpLine.substring(start, tmpLine.length() - 2);
                        if (!"".equalsIgnoreCase(strFlag)) {
                            // The greeting flag is checked first. When both flags are listed, only
                            // hasGreetingsFlag becomes true and isDeleted stays false.
                            if (strFlag.contains("CNS-Greeting-On")) {
                                greeting.setHasGreetingsFlag(true);
                            } else if (strFlag.contains("Deleted")) {
                                greeting.setIsDeleted(true);
                            }
                        }
                    }
                    // The tagged reply ends the loop, whether OK, NO or BAD; a closed stream (null
                    // line) throws a NullPointerException instead.
                    if (tmpLine.startsWith("05 ")) {
                        break;
                    } else {
                        BaseCall.isReadyDelayed(pReader);
                    }
                }
            }

        }
        DebugLogger.getInstance().log(TAG, "flags should be done");
        // Reads and discards any late lines so that they are not taken as the reply to the next
        // command.
        while (BaseCall.isReadyDelayed(pReader)) {
            tmpLine = pReader.readLine();
            DebugLogger.getInstance().log(TAG, tmpLine);
        }
        DebugLogger.getInstance().log(TAG, "flags done");
        return pGreetingList;
    }

    /**
     * Returns true at once when the local file already exists, without sending anything. Otherwise
     * the result comes from saveBase64Stream, and it is false if no second delimiter line is ever
     * seen.
     */
    public Boolean downloadAmr(Context pContext, Greeting pGreeting, PrintWriter pWriter,
                               BufferedReader pReader) throws IOException {
        // The presence check uses a name built from getId, which is separate from the getFilename
        // value passed to saveBase64Stream below.
        File greetingFile = new File(pContext.getFilesDir() + "/greeting_" + pGreeting.getId() + ".amr");
        if (!greetingFile.exists()) {
            DebugLogger.getInstance().log(TAG, "Downloading greeting amr for " + pGreeting.getServerId());
            String boundary = "-----------------";
            Boolean inbody = false;
            Boolean result = false;
            int counter = 0;
            // The default boundary stays in force until a header line naming one is read.
            String strCommand = "5 UID FETCH " + pGreeting.getServerId() + " BODY[TEXT]";
            pWriter.println(strCommand);
            BaseCall.blockingSleepUntilReadyOrTimeout(pReader);
            // Reads past the first reply line, which opens the FETCH response, before the body
            // lines are scanned.
            pReader.readLine();
            while (BaseCall.isReadyDelayed(pReader)) {
                String nextLine = pReader.readLine();
                DebugLogger.getInstance().log(TAG, nextLine);
                if (nextLine.contains("boundary")) {
                    int boundaryIndex = nextLine.indexOf("boundary");
                    // Takes the text after 'boundary=' and drops the final character, assumed to
                    // be the closing quote; a delimiter line is two dashes and that value, e.g.
                    // boundary="abc" gives --abc.
                    boundary = "--" + nextLine.substring(boundaryIndex + 10, nextLine.length() - 1);
                }
                // Counts delimiter lines. The first delimiter opens the first part, and the second
                // opens the part taken as the audio.
                if (onlyContains(nextLine, boundary)) {
                    counter++;
                }
                if (counter == 2) {
                    inbody = true;
                }
                if (inbody) {
                    // Skips the part's own header lines, up to the blank line that separates them
                    // from the base64 data.
                    while (!TextUtils.isEmpty(nextLine.trim())) {
                        nextLine = pReader.readLine();
                    }
                    result = saveBase64Stream(pContext, pGreeting.getFilename(), pReader, boundary);
                    inbody = false;
                }
            }
            return result;
        } else {
            DebugLogger.getInstance().log(TAG, pGreeting.getId() + ".amr already exists");
            return true;
        }
    }

    /**
     * Returns true when orig contains the target and nothing else remains once every occurrence of
     * it and the surrounding whitespace is removed. For example "--abc" against "--abc" is true,
     * but the closing "--abc--" leaves "--" and is false.
     */
    private Boolean onlyContains(String orig, String contains) {
        if (orig.contains(contains)) {
            String other = orig.replace(contains, "").trim();
            return TextUtils.isEmpty(other);
        }
        return false;
    }

    /**
     * Flags are cleared first and then added, so the server's flags end up matching the object.
     * The method always returns true and never checks whether a reply reports success.
     */
    public Boolean storeNewFlags(PrintWriter pWriter, BufferedReader pReader, Greeting pGreeting) throws IOException {
        String tmpLine;
        while (BaseCall.isReadyDelayed(pReader)) {
            tmpLine = pReader.readLine();
            DebugLogger.getInstance().log(TAG, tmpLine);
        }
        // Removes $CNS-Greeting-On only when the greeting no longer has it. The \Deleted flag is
        // never removed here.
        if (!pGreeting.hasGreetingsFlag()) {
            pWriter.println("03 UID STORE " + pGreeting.getServerId() + " -FLAGS ($CNS-Greeting-On)");
            BaseCall.blockingSleepUntilReadyOrTimeout(pReader);
            while (BaseCall.isReadyDelayed(pReader)) {
                tmpLine = pReader.readLine();
                DebugLogger.getInstance().log(TAG, tmpLine);
            }
        }
        String strCommand = "";
        // The trailing space after \Deleted separates it from the next flag; trimmed, the list
        // ends without it, and nothing is sent when neither is set.
        strCommand += (pGreeting.getIsDeleted()) ? "\\Deleted " : "";
        strCommand += (pGreeting.hasGreetingsFlag()) ? "$CNS-Greeting-On" : "";
        if (!strCommand.trim().equals("")) {
            // With both fields set, this sends "+FLAGS (\Deleted $CNS-Greeting-On)".
            String myLine = String.format("03 UID STORE " + pGreeting.getServerId() + " +FLAGS (%s)", strCommand.trim());
            DebugLogger.getInstance().log(TAG, myLine);
            pWriter.println(myLine);
            pWriter.flush();
            BaseCall.blockingSleepUntilReadyOrTimeout(pReader);
        }
        // Reads the STORE replies so that they do not remain in the reader.
        while (BaseCall.isReadyDelayed(pReader)) {
            tmpLine = pReader.readLine();
            DebugLogger.getInstance().log(TAG, tmpLine);
        }
        return true;
    }

    /**
     * Builds a one-part multipart message and APPENDs it to the GREETINGS mailbox as an IMAP
     * literal. The base64 audio is written to pos between the headers and the closing delimiter.
     * Returns the greeting with the server-assigned UID, or null if the continuation, the body or
     * the OK reply is missing.
     */
    public Greeting uploadGreeting(Context pContext, Greeting pGreeting, PrintWriter pWriter,
                                   BufferedReader pReader, OutputStream pos) throws IOException {

        while (BaseCall.isReadyDelayed(pReader)) {
            String nextLine = pReader.readLine();
            DebugLogger.getInstance().log(TAG, nextLine);
        }
        String boundary = "-123456XYZ";
        // The same value is used as both the From and the To address.
        String recipient = ConfigManager.getInstance(pContext).getConfig().mU;
        StringBuilder message = new StringBuilder();

        // LONG greetings are sent as normal-greeting, and every other type as voice-signature.
        if (pGreeting.getType() == Greeting.GreetingType.LONG) {
            message.append("X-CNS-Greeting-Type: normal-greeting\r\n");
        } else {
            message.append("X-CNS-Greeting-Type: voice-signature\r\n");
        }
        message.append("From: " + recipient + "\r\n");
        message.append("To: " + recipient + "\r\n");
        message.append("Subject : greeting\r\n");
        message.append("MIME-Version: 1.0\r\n");
        message.append("Content-Type: multipart/mixed; boundary=\"");
        message.append(boundary);
        message.append("\"\r\n\r\n");
        message.append("--" + boundary + "\r\n");
        message.append("Content-Type: audio/amr; name=\"greeting.amr\"\r\n");
        message.append("Content-Transfer-Encoding: base64\r\n");
        message.append("Content-Disposition: attachment; filename=\"greeting.amr\"\r\n");

        String headers =  message.toString();

        DebugLogger.getInstance().log(TAG, headers);


        Long baseLength = calculateBase64Length(pContext, pGreeting);
        // The APPEND literal size: header characters plus measured base64 length plus closing
        // delimiter (the boundary between two pairs of dashes) plus 4 for the CRLFs around the
        // base64; the CRLF after the delimiter ends the command. If calculateBase64Length returns
        // -1 the literal is one byte shorter than the file-less message, and a wrong size makes
        // the server wait for more bytes or read the rest as a new command.
        long totalLength = headers.length() + baseLength + boundary.length() + 8;
        DebugLogger.getInstance().log(TAG, "estimated length = " + totalLength);
        DebugLogger.getInstance().log(TAG, "estimated base length :" + baseLength);





        // The {n} literal makes the server answer with a "+" continuation line before it accepts
        // exactly n bytes of message.
        String strAppend = String.format("03 APPEND GREETINGS {%d}", totalLength);
        pWriter.println(strAppend);
        pWriter.flush();

        BaseCall.blockingSleepUntilReadyOrTimeout(pReader, 8000);
        String tmpLine;


        while(BaseCall.isReadyDelayed(pReader)){
            tmpLine = pReader.readLine();
            DebugLogger.getInstance().log(TAG,tmpLine);
            if(tmpLine.contains("+ Ready")){

                // The extra CRLF produces the blank line that ends the part headers. It is one of
                // the 4 CRLF bytes counted in totalLength.
                pWriter.print(headers+ "\r\n");
                pWriter.flush();

                // If the file is missing or the upload fails, the literal is left unfinished and
                // the method returns null.
                if(uploadBase64Stream(pContext, pos, pGreeting)) {
                    pWriter.print("\r\n");
                    pWriter.print("--" + boundary + "--\r\n");
                    pWriter.flush();
                    BaseCall.blockingSleepUntilReadyOrTimeout(pReader,6400);
                    int pad = 0;
                    // keep sending empty lines until the server answers
                    while(!pReader.ready() && !pWriter.checkError()) {
                        pad++;
                            DebugLogger.getInstance().log(TAG,"padding counter: "+pad);
                            pWriter.print("\r\n");
                            pWriter.flush();
                            BaseCall.blockingSleepUntilReadyOrTimeout(pReader);
                    }
                    while(BaseCall.isReadyDelayed(pReader)) {
                        tmpLine = pReader.readLine();
                        DebugLogger.getInstance().log(TAG, tmpLine);
                        // Expects a UIDPLUS-style reply such as "03 OK [APPENDUID 38 456] APPEND
                        // completed". The text inside the last brackets is taken, and the word
                        // after its last space, here "456", becomes the serverId.
                        if (tmpLine.contains("OK")) {
                            int start = tmpLine.lastIndexOf("[");
                            int stop = tmpLine.lastIndexOf("]");
                            String code = tmpLine.substring(start, stop + 1);
                            start = code.lastIndexOf(" ");
                            String serverId = code.substring(start + 1, code.lastIndexOf("]"));
                            pGreeting.setServerId(serverId.trim());
                            DebugLogger.getInstance().log(TAG, "ServerId of greeting is now " + serverId.trim());
                            return pGreeting;
                        }
                    }
                }
                // Reached when the upload failed or no line containing OK came back after the
                // continuation.
                return null;
            }
        }
        return null;
    }

    /**
     * Returns false when the greeting has no file or it cannot be read. Otherwise it streams the
     * whole file to pos, encoding it on the way, and returns true.
     */
    private Boolean uploadBase64Stream(Context pContext, OutputStream pos, Greeting pGreeting) {

        if (!pGreeting.hasAmrFile(pContext)) {
            return false;
        }
        File input = pGreeting.getAmrFile(pContext);
        if (!input.exists()) {
            return false;
        }
        // Base64.CRLF makes the encoder end lines with CRLF, as the mail body requires, and
        // calculateBase64Length measures with the same flag so the length matches. close() writes
        // the last group with its padding; NO_CLOSE keeps the socket open.
        Base64OutputStream base64out = new Base64OutputStream(pos, Base64.CRLF | Base64.NO_CLOSE);
        try {
            FileInputStream fis = new FileInputStream(input);
            // ByteStreams.copy returns the number of raw bytes read from the file, which is what
            // gets logged. It is not the encoded length.
            DebugLogger.getInstance().log(TAG, "Base 64 write : " + ByteStreams.copy(fis, base64out));
            base64out.close();
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            DebugLogger.getInstance().log(TAG, "Error base64 upload " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Writes the decoded lines to pOut in the app's private files directory; MODE_PRIVATE replaces
     * any existing file. Returns false on any exception, and a partly written file may then
     * remain.
     */
    private Boolean saveBase64Stream(Context pContext, String pOut, BufferedReader pReader, String pBoundary) {
        FileOutputStream fos = null;
        Boolean result = false;
        try {
            File out = new File(pContext.getFilesDir() + "/" + pOut);
            fos = pContext.getApplicationContext().openFileOutput(pOut, Context.MODE_PRIVATE);
            String amrLine = pReader.readLine();
            DebugLogger.getInstance().log(TAG + "_amr", amrLine);
            // Decoding stops at end of stream, a blank line, or a delimiter line (the closing one
            // too), whichever comes first; each line is decoded on its own, so a line with partial
            // base64 quantum fails.
            while (amrLine != null && !TextUtils.isEmpty(amrLine.trim()) && !amrLine.trim().startsWith(pBoundary)) {
                byte[] decoded = Base64.decode(amrLine, Base64.DEFAULT);
                fos.write(decoded);
                amrLine = pReader.readLine();
            }
            // When a terminating line was found, the rest of the FETCH response is read and
            // dropped.
            if (amrLine != null) {
                while (BaseCall.isReadyDelayed(pReader)) {
                    amrLine = pReader.readLine();
                }
            }
            fos.flush();
            fos.close();
            result = true;

        } catch (Exception e) {
            DebugLogger.getInstance().log(TAG, e.getMessage());
            result = false;
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException ex) {
                }
            }
        }
        return result;
    }

    /**
     * Returns the number of bytes that encoding the greeting's file would produce, or -1 when
     * there is no file to read.
     */
    private long calculateBase64Length(Context pContext, Greeting pGreeting) {
        if (!pGreeting.hasAmrFile(pContext)) {
            return -1;
        }
        File input = pGreeting.getAmrFile(pContext);
        if (!input.exists()) {
            return -1;
        }

        // Uses the same Base64.CRLF flag as uploadBase64Stream, so the counted line breaks match
        // what is actually sent.
        Base64EncodeLengthStream b64encLength = new Base64EncodeLengthStream(new NullOutputStream(), Base64.CRLF);
        try {
            FileInputStream fis = new FileInputStream(input);
            Long measuredLength = b64encLength.getEncodedLength(fis);
            DebugLogger.getInstance().log(TAG, "Measured base64 length: " + measuredLength);
            return measuredLength;
        } catch (FileNotFoundException e) {
            return -1;
        }
    }

    /**
     * Returns null when no SEARCH line arrives, and an empty list when the line holds no UIDs. If
     * several SEARCH lines arrive, only the last one's UIDs are kept.
     */
    public List<String> getAllUids(PrintWriter pWriter, BufferedReader pReader) throws IOException {

        List<String> tmpUids = null;
        DebugLogger.getInstance().log(TAG, "Fetching UIDs");
        DebugLogger.getInstance().log(TAG, "04 UID SEARCH ALL");
        pWriter.println("04 UID SEARCH ALL");
        BaseCall.blockingSleepUntilReadyOrTimeout(pReader, 9600);

        while(BaseCall.isReadyDelayed(pReader)){
            String tmpLine = pReader.readLine();
            DebugLogger.getInstance().log(TAG,tmpLine);
            tmpLine = tmpLine.trim();
            if(tmpLine.startsWith("*") && tmpLine.contains("* SEARCH")) {
                tmpUids = new ArrayList<>();
                String[] splittedUids = tmpLine.split(" ");
                // Starts at index 2 to skip the "*" and "SEARCH" tokens. For example "* SEARCH 3 7
                // 12" gives "3", "7" and "12", kept as strings.
                for(int i = 2; i < splittedUids.length; i++){
                    String split = splittedUids[i];
                    try {
                        tmpUids.add(split);
                    } catch (Exception pE) {
                        DebugLogger.getInstance().log(TAG, "Failed to parse UID from " + tmpLine);
                    }

                }
            }
        }
        DebugLogger.getInstance().log(TAG, "Done with getting all UIDS");
        return tmpUids;
    }
}
