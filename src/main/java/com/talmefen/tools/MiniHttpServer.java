/*
 * Serves files under rootPath over a minimal HTTP/1.0 socket loop and can XOR their bytes with a
 * key as they stream out. start() submits run() to a fixed pool, and run() accepts connections and
 * hands each socket to HandleRequest on that same pool. HandleRequest parses the request line and
 * headers, routes GET to HandleGet and answers other methods with 400. HandleGet confines the path
 * to the root, honours the start offset of a Range header and writes the file from there.
 */
package com.talmefen.tools;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MiniHttpServer implements Runnable {

    /**
     * The accept loop itself occupies one of these five threads, so while it runs at most four
     * requests are handled at once.
     */
    private int fNumberOfThreads = 5;
    private Executor fThreadPool = Executors.newFixedThreadPool(fNumberOfThreads);
    /**
     * Set true only once the socket is bound; clearing it ends the accept loop only after the next
     * accept returns.
     */
    public boolean isRunning = false;

    /**
     * Concatenated directly in front of the request URI, e.g. "/sdcard/www" + "/a.mp4".
     */
    public String rootPath = "";
    int port;

    /**
     * When null or empty, file bytes are sent unchanged.
     */
    byte[] key = null;
    public MiniHttpServer(int port){
        this.port = port;
    }

    public void start(){
        fThreadPool.execute(this);
    }

    public void setRootPath(String path){
        this.rootPath = path;
    }

    @Override
    public void run() {
        Log.d("MiniHttpServer",  "start server loop ...");
        try {
            // If binding fails, the exception is printed and run returns before isRunning is set,
            // so the end-of-loop log line is not written.
            ServerSocket ss = new ServerSocket(this.port);
            isRunning = true;
            while (isRunning) {
                final Socket s = ss.accept();
                Runnable r = new Runnable() {
                    public void run() {
                        HandleRequest(s);
                    }
                };

                // Each accepted socket is owned and closed by its handler task, not by this loop.
                fThreadPool.execute(r);
            }
            ss.close();

        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        Log.d("MiniHttpServer",  "end server loop ...");
    }

    /**
     * Writes a status line, fixed headers and the body through a PrintWriter, then closes it,
     * which also closes os. Content-length counts the string's chars, and println ends lines with
     * the platform line separator.
     */
    public boolean sendResponse(OutputStream os, int statusCode, String responseString) {
        PrintWriter out = new PrintWriter(os, true);
        out.println( "HTTP/1.0 " + statusCode );
        out.println( "Content-type: text/html" );
        out.println( "Server-name: myserver");
        out.println( "Content-length: " + responseString.length());
        out.println( "" );
        out.println( responseString );
        out.flush();
        out.close();
        return true;
    }

    public boolean HandleGet(String uri,
                             ArrayList<String> headers,
                             OutputStream os
    ){
        Log.d("MiniHttpServer", "handle http request " + uri );
        String fn = this.rootPath + uri ;
        File file = new File(fn);

        // Anything resolving outside the root, or that is not a regular file (a directory, for
        // example), gets a 500 reply.
        if(!isInsideRoot(file) || !file.isFile()) {
            Log.d("MiniHttpServer",  "file " + fn + " is not exist!");
            return sendResponse(os, 500, "file not exist!");
        }

        int start = 0;
        int end = -1;
        for(int i = 0; i < headers.size(); i++){
            String msg = headers.get(i);
            // Only this exact prefix and case is recognised; if several matching headers appear,
            // the last one sets start.
            if(msg.startsWith("Range: bytes=")) {

                Matcher m;
                try {
                    // For "Range: bytes=100-499" group 1 is "100" and group 2 is "499"; for
                    // "bytes=100-" group 2 is empty and end stays -1.
                    Pattern pattern = Pattern.compile("(\\d+)-(\\d*)");
                    m = pattern.matcher(msg);
                    if(m.find()){

                        Log.d("MiniHttpServer",  " find range " + m.group(0) +
                                " : " + m.group(1) + " : " + m.group(2) + ";");

                        // A value too large for an int throws here and the empty catch swallows
                        // it, leaving start at its previous value.
                        start = Integer.parseInt(m.group(1));
                        if(m.group(2) != null && m.group(2).length() > 0){
                            end = Integer.parseInt(m.group(2));
                        }
                    } else {
                        Log.d("MiniHttpServer",  "not find range ....");
                    }
                } catch (Exception e){
                }
            }
        }

        Log.d("MiniHttpServer",  "request use range from " + start + " now skip end " + end);

        try {
            RandomAccessFile fin = new RandomAccessFile(file, "rw");

            // For a range starting at 100 on a 1000-byte file, the reply is 206 with
            // Content-length 900 and Content-Range bytes 100-999/1000, and reading resumes at byte
            // 100. A start of 0 sends 200 with the full length. Headers are written raw here
            // because sendResponse would close the stream.
            if(start == 0) {
                os.write("HTTP/1.0 200\r\n".getBytes());
                os.write(("Content-length: " + file.length() + "\r\n").getBytes());
            } else {
                os.write("HTTP/1.0 206\r\n".getBytes());
                os.write((
                        "Content-length: " + (file.length() - start ) + "\r\n"
                ).getBytes());
                os.write((
                        "Content-Range: bytes " + start + "-" + (file.length() - 1) + "/" + file.length() + "\r\n"
                ).getBytes());
                fin.seek(start);
            }
            os.write("Content-type: text/html\r\n".getBytes());
            os.write("Server-name: myserver\r\n".getBytes());
            os.write("\r\n".getBytes());

            byte[] buff = new byte[10240];

            // 文件内容按绝对偏移与 key 循环异或后输出
            long index = start;
            int len = 0;
            while(true){
                len = fin.read(buff);
                if(len <= 0){
                    break;
                }
                // Because the key index comes from the file offset and not the buffer position, a
                // 4-byte key XORs the byte at offset 101 with key[1] whether the response began at
                // 0 or at 100, so ranged and full responses agree.
                if(key!=null && key.length > 0) {
                    for (int i = 0; i < len; i++) {
                        buff[i] = (byte) (buff[i] ^ key[
                                (int) ((index + i) % key.length)
                                ]);
                    }
                }

                os.write(buff, 0, len);
                // Keeps index equal to the file offset of the next buffer's first byte.
                index += len;

            }

            fin.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Returns true even when reading fails, so a GET never falls through to the caller's 400
        // reply.
        return true;
    }

    public void setKey(byte[] key) {
        // Cloning means later changes to the caller's array do not affect streaming.
        this.key = key.clone();
    }

    private boolean isInsideRoot(File file) {
        try {
            // Adding a separator before canonicalising, and making sure one trails, turns root
            // "/data/www" into "/data/www/". Then "/data/www2/x" and "../" escapes fail the prefix
            // test, and any IOException counts as outside.
            String base = new File(this.rootPath + File.separator).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private void HandleRequest(Socket s){
        BufferedReader br = null;     //读

        try {

            br = new BufferedReader(new InputStreamReader(s.getInputStream()));

            String header = br.readLine();
            Log.d("MiniHttpServer", "--- Client request: " + header);
            // A request line such as "GET /a.mp4 HTTP/1.1" splits into method, URI and version;
            // fewer than two tokens get a 500.
            String arg[] = header.split("\\s+");
            if(arg == null || arg.length < 2){
                sendResponse(s.getOutputStream(), 500, "Fatal Error!");
                s.close();
                return;
            }

            Log.d("MiniHttpServer", "--- Client request uri : " + arg[1]);

            ArrayList<String> headers = new ArrayList<String>();

            // 1、遍历头部（headers）信息
            do{
                // Reads lines until the empty line that ends the headers, or until end of stream;
                // that terminating empty string or null is itself added to the list.
                if( header==null || header.length()==0 ) break;
                header = br.readLine();
                headers.add(header);
                Log.d("MiniHttpServer", "--- recv header: " + header);
            }while(true);

            // HandleGet always returns true here, so the 400 reply below is reached only for
            // methods other than GET.
            if( (arg[0].compareToIgnoreCase("GET") == 0)
                    && HandleGet(arg[1], headers, s.getOutputStream()) ){
                s.close();
                return;
            }

            // 其他情况，返回400~~
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            String msg = "<html>" +
                    "<head>" +
                    "<title>Fail</title>" +
                    "</head>" +
                    "<h1>Request failed</h1>" +
                    "</html>";
            out.println( "HTTP/1.0 400" );
            out.println( "Content-type: text/html" );
            out.println( "Server-name: myserver");
            out.println( "Content-length: " + msg.length());
            out.println( "" );
            out.println( "<html>" +
                    "<head>" +
                    "<title>Fail</title>" +
                    "</head>" +
                    "<h1>Request failed</h1>" +
                    "</html>");
            out.flush();
            out.close();
            s.close();

        }catch(IOException e) {
            e.printStackTrace();
            Log.w("HttpServer", "Failed respond to client request: " + e.getLocalizedMessage());
        } catch(Exception e){
            e.printStackTrace();
            Log.e("HttpServer", "Failed respond to client request: " + e.getLocalizedMessage());
        }finally {
            // Closes the socket on every path, including after the explicit closes above and after
            // exceptions.
            try {
                if(null != s){
                    s.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    public static HashMap<String, String> SuffixMimeType = null;
    /**
     * On first call, loads a suffix-to-type table from the classpath resource "mime.txt" beside
     * this class. Each line is a suffix, whitespace, then the type, and malformed lines are logged
     * and skipped.
     */
    public String getMimeType(String fn){
        if(SuffixMimeType == null){
            SuffixMimeType = new HashMap<String, String>();
            InputStream input =  MiniHttpServer.class.getResourceAsStream("mime.txt");
            BufferedReader bfReader=new BufferedReader(new InputStreamReader(input));
            String line_text = null;

            try {
                line_text = bfReader.readLine();

                while(line_text != null){

                    String[] vals =  line_text.split("\\s+", 2);
                    if(vals.length != 2){
                        Log.d("HttpServer",  "HttpServer init mime wrog " + vals.length + " : " + line_text);
                        line_text = bfReader.readLine();
                        continue;
                    }

                    Log.d("HttpServer",  "HttpServer init mime : " + vals[0] + "=>" + vals[1] + ";");

                    String typename = vals[1];
                    SuffixMimeType.put(vals[0].toLowerCase(), typename);

                    line_text = bfReader.readLine();
                }
                input.close();

            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        // Requires a dot after the first character, so "a.MP4" looks up "mp4", while ".mp4" or
        // "readme" fall back to the binary type.
        int idx = fn.lastIndexOf(".");
        if(idx > 0){
            String suffix = fn.substring(idx + 1).toLowerCase();
            if(SuffixMimeType.containsKey(suffix)){
                return SuffixMimeType.get(suffix);
            }
        }

        return "application/octet-stream";
    }
}
