/*
 * Serves files from the app's folder on external storage through a minimal HTTP/1.1 listener bound
 * to loopback, answering GET and HEAD only. startThread sets the running flag and starts this
 * thread. run binds the socket and hands each accepted connection to its own short-lived thread,
 * which runs handle and then closes the socket. stopThread clears the flag and closes the shared
 * ServerSocket, which makes the blocked accept throw and ends the loop. Every response carries
 * Connection: close, so each connection serves exactly one request.
 */
package com.nortarix.android.service.webserver;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;

import com.nortarix.android.app.SameApplication;
import com.nortarix.android.utils.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;

/**
 * 本机的小 HTTP 服务：只在 127.0.0.1 的端口上监听，把外部存储 NortaRix 目录下的文件
 * （离线歌曲、保存的图片）按路径返回，只支持 GET 和 HEAD。
 * 本身是一个线程：startThread 开始监听，stopThread 关掉端口，线程随之结束（isAlive 变为 false）
 */
public class WebServer extends Thread {
    private static final String TAG = "WebServer";

    /**
     * Parsed once in the constructor; bind in run uses it on the loopback address only.
     */
    private final int mPort;
    private final File mRootDir;
    private volatile boolean mRunning = false;
    /**
     * Written by the server thread and closed from stopThread on another thread, hence volatile;
     * it is still null if stopThread runs before run has created the socket.
     */
    private volatile ServerSocket mServerSocket;

    /**
     * @param port          端口号的字符串形式
     * @param notifyManager 这里不用
     */
    public WebServer(Context context, String port, NotificationManager notifyManager) {
        super(TAG);
        // A non-numeric port string throws NumberFormatException here, so construction fails
        // before any thread exists.
        mPort = Integer.parseInt(port);
        mRootDir = new File(Environment.getExternalStorageDirectory(), SameApplication.mAppName);
    }

    public void startThread() {
        // The flag must be true before start, otherwise the accept loop in run would exit on its
        // first check.
        mRunning = true;
        start();
    }

    /**
     * 关掉监听的端口，阻塞在 accept 上的线程会因此退出
     */
    public void stopThread() {
        mRunning = false;
        // Closing the socket is what actually unblocks accept; clearing the flag first makes the
        // resulting IOException count as a normal stop rather than an error.
        closeServerSocket();
        interrupt();
    }

    @Override
    public void run() {
        try {
            // The socket is created unbound so that SO_REUSEADDR can be set, since that option
            // only has effect when set before binding.
            ServerSocket serverSocket = new ServerSocket();
            mServerSocket = serverSocket;
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress("127.0.0.1", mPort));
            LogUtils.i(TAG, "listening on " + mPort);
            while (mRunning) {
                // Blocks until a client connects; each connection then gets its own thread, so a
                // slow client does not hold up the next accept.
                final Socket socket = serverSocket.accept();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handle(socket);
                    }
                }, TAG + "-conn").start();
            }
        } catch (IOException e) {
            // stopThread 关掉端口时 accept 也会抛出，这时不算错误
            if (mRunning) {
                LogUtils.e(TAG, "server error", e);
            }
        } finally {
            // Reached on both normal stop and bind or accept failure, so the flag and socket
            // always end up cleared and closed.
            mRunning = false;
            closeServerSocket();
        }
    }

    private synchronized void closeServerSocket() {
        if (mServerSocket != null) {
            try {
                mServerSocket.close();
            } catch (IOException e) {
                LogUtils.e(TAG, "close error", e);
            }
        }
    }

    private void handle(Socket socket) {
        try {
            // Headers are read as UTF-8 lines; only the request line is used.
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String requestLine = reader.readLine();
            // 请求头读到空行为止，内容不用
            String header = reader.readLine();
            // Consumes headers up to the blank line that ends them, or up to end of stream if the
            // client closes early.
            while (header != null && header.length() > 0) {
                header = reader.readLine();
            }
            OutputStream out = socket.getOutputStream();
            // A missing request line (client closed at once) or one without a target, such as a
            // bare "GET", gives 400.
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            if (parts.length < 2) {
                writeStatus(out, "400 Bad Request");
                return;
            }
            boolean isHead = "HEAD".equals(parts[0]);
            if (!isHead && !"GET".equals(parts[0])) {
                writeStatus(out, "405 Method Not Allowed");
                return;
            }
            String path = parts[1];
            // Drops the query string, so "/song.mp3?x=1" is served as "/song.mp3".
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            // Canonical form of the root, so the prefix test below compares it with the file in
            // the same resolved form.
            File root = mRootDir.getCanonicalFile();
            String decoded;
            try {
                // Percent escapes are decoded, so "%20" becomes a space; a malformed escape such
                // as "%zz" throws IllegalArgumentException and is answered with 400.
                decoded = URLDecoder.decode(path, "UTF-8");
            } catch (IllegalArgumentException e) {
                writeStatus(out, "400 Bad Request");
                return;
            }
            // Canonicalizing resolves ".." segments, so a path like "/../x" ends up outside the
            // root and fails the prefix test.
            File file = new File(root, decoded).getCanonicalFile();
            // 只返回根目录里面的文件
            if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
                writeStatus(out, "404 Not Found");
                return;
            }
            // Type is guessed from the file extension; an unknown extension falls back to
            // application/octet-stream.
            String type = URLConnection.guessContentTypeFromName(file.getName());
            out.write(("HTTP/1.1 200 OK\r\n"
                    + "Content-Type: " + (type == null ? "application/octet-stream" : type) + "\r\n"
                    + "Content-Length: " + file.length() + "\r\n"
                    + "Connection: close\r\n\r\n").getBytes("UTF-8"));
            // HEAD receives the same headers, including the real Content-Length, but no body.
            if (!isHead) {
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    // read returns -1 at end of file, which ends the copy in 8 KB chunks.
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    in.close();
                }
            }
            out.flush();
        } catch (IOException e) {
            LogUtils.e(TAG, "request error", e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                LogUtils.e(TAG, "close error", e);
            }
        }
    }

    private static void writeStatus(OutputStream out, String status) throws IOException {
        // Error replies have an empty body, so Content-Length is 0 and the connection is closed
        // right after.
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        out.flush();
    }
}
