/*
 * Static file, stream and socket helpers for the agent. The close methods ignore null, swallow any
 * Throwable and return null, so a caller can close and clear a variable in one assignment. The
 * read and write helpers mostly report failure by returning null or doing nothing; readAllBytes
 * and three-argument copyFile throw IOException instead. Other helpers locate the jar holding a
 * class and load or save Properties files.
 */
package com.quavilix.j2ee.agent.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.util.Properties;

public class IoUtils {
    public static Writer closeWriter(Writer writer) {
        try {
            if(writer != null) {
                writer.close();
            }
        }
        catch (Throwable e) {
        }

        return null;
    }
    
    public static DatagramSocket closeDatagramSocket(DatagramSocket socket) {
        try {
            if(socket != null) {
                socket.close();
            }
        }
        catch (Throwable e) {
        }

        return null;
    }
    
    public static InputStream closeInputStream(InputStream in) {
        try {
            if(in != null) {
                in.close();
            }
        }
        catch (Throwable e) {
        }
        
        return null;
    }

    public static OutputStream closeOutputStream(OutputStream out) {
        try {
            if(out != null) {
                out.close();
            }
        }
        catch (Throwable e) {
        }
        
        return null;
    }
    
    /**
     * Reads until read returns -1; a read of 0 bytes just loops again. The stream is not closed
     * here, which stays the caller's job.
     */
    public static byte[] readAllBytes(InputStream in) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        byte[] buf = new byte[4096];
        
        int len = in.read(buf);
        
        while(len >= 0) {
            bout.write(buf, 0, len);
            len = in.read(buf);
        }
        
        return bout.toByteArray();
    }
     
    public static RandomAccessFile closeRandomAccessFile(RandomAccessFile file) {
        try {
            if(file != null) {
                file.close();
            }
        }
        catch (Throwable e) {
        }

        return null;
    }
    
    public static Socket closeSocket(Socket socket) {
        try {
            if(socket != null) {
                socket.close();
            }
        }
        catch (Throwable e) {
        }

        return null;
    }
    
    public static ServerSocket closeServerSocket(ServerSocket sock) {
        try {
            if(sock != null) {
                sock.close();
            }
        }
        catch (Throwable e) {
        }

        return null;
    }
    
    public static void writeBytes(String file, byte[] b) {
        writeBytes(new File(file), b);
    }
    
    /**
     * The file is created or truncated. A failed open or write is ignored, and the stream is
     * closed either way because closeOutputStream accepts null.
     */
    public static void writeBytes(File f, byte[] b) {
        FileOutputStream out = null;
        
        try {
            out = new FileOutputStream(f);
            out.write(b);
        }
        catch (Exception e) {
        }

        closeOutputStream(out);
    }

    public static byte[] readBytes(File f) {
        FileInputStream in = null;

        try {
            in = new FileInputStream(f);

            // The array is computed before finally closes the stream; on any failure the method
            // returns null instead.
            return readAllBytes(in);
        }
        catch (Exception e) {
        }
        finally {
            closeInputStream(in);
        }
        
        return null;
    }
    
    public static void copyFile(File src ,File dest) {
        try {
            // Always overwrites an existing destination and discards both the IOException and a
            // false result.
            copyFile(src ,dest ,true);
        }
        catch(Exception ex) {
        }
    }
    
    /**
     * Copies <code>src</code> file to <code>dst</code>. If <code>dst</code>
     * does not exist, it is created Copy large file (> 20m) with no channel.
     */
    public static boolean copyFile(File src, File dst, boolean overrideExisting) throws IOException {
        // isFile is false for a missing path or a directory, so either case returns false.
        if (!src.isFile() || !src.exists()) {
            return false;
        }

        if (dst.exists()) {
            if (dst.isDirectory()) {
                // A directory destination becomes a file of the same name inside it; this new path
                // is not checked again before it is written.
                dst = new File(dst, src.getName());
            }
            else if (dst.isFile()) {
                if (!overrideExisting) {
                    throw new IOException(dst.getAbsolutePath() + "' already exists!");
                }
            }
            else {
                throw new IOException("Invalid  file '" + dst.getAbsolutePath() + "'");
            }
        }
        
        File dir = dst.getParentFile();
        // Missing parent directories are created; getParentFile is null for a bare relative name,
        // which skips this step.
        if (dir != null && !dir.exists()) {
            if (!dir.mkdirs()) {
                throw new IOException("Failed to create " + dir.getAbsolutePath());
            }
        }
        
        long expectedBytes = src.length();
        // 20 MiB, that is 20,971,520 bytes. Larger files are copied with a plain stream loop,
        // smaller ones through FileChannel.transferTo.
        long maxNio = 20 * 1024 * 1024;
        
        if (expectedBytes > maxNio) {
            FileInputStream fis = null;
            FileOutputStream fos = null;
            
            try {
                fis = new FileInputStream(src);
                fos = new FileOutputStream(dst);
                
                int n;
                int offset = 0;
                int count = 32 * 1024;
                byte[] b = new byte[count];

                // offset stays 0, so each read refills the 32 KiB buffer from its start, and only
                // the n bytes read are written.
                while ((n = fis.read(b, offset, count)) >= 0) {
                    if (n == 0) {
                        Thread.yield();
                    }
                    else {
                        fos.write(b, 0, n);
                    }
                }
            }
            finally {
                closeInputStream(fis);
                closeOutputStream(fos);
            }
        }
        else {
            FileInputStream fis = null;
            FileOutputStream fos = null;
            FileChannel sourceChannel = null;
            FileChannel destChannel = null;
            
            try {
                long numTransferred = 0;
                long offset = 0;
                long copyCount = 64 * 1024;

                fis = new FileInputStream(src);
                fos = new FileOutputStream(dst);
                
                sourceChannel = fis.getChannel();
                destChannel = fos.getChannel();
                
                // The chunk size is capped at the file size. For example, with 100,000 bytes the
                // first transfer moves 65,536. The second asks for 65,536 but moves the remaining
                // 34,464, leaving expectedBytes at 0.
                copyCount = Math.min(copyCount, expectedBytes);
                
                // A do-while runs at least once, so an empty file makes one zero-byte transfer and
                // stops with expectedBytes at 0.
                do {
                    numTransferred =
                        sourceChannel.transferTo(offset, copyCount, destChannel);
                    offset = offset + numTransferred;
                    expectedBytes = expectedBytes - numTransferred;
                } while (expectedBytes > 0);
            }
            finally {
                closeFileChannel(sourceChannel);
                closeFileChannel(destChannel);

                closeInputStream(fis);
                closeOutputStream(fos);
            }
        }

        return true;
    }
    
    /**
     * Unlike the other close helpers, only IOException is caught here; a runtime exception from
     * close propagates.
     */
    public static FileChannel closeFileChannel(FileChannel c) {
        if(c != null) {
            try {
                c.close();
            }
            catch(IOException e) {
            }
        }
        
        return null;
    }
   
    public static String getJarDirectory(Class clazz) {
        try {
            // Builds the URL of the class's own .class resource. Concatenating with an empty
            // string turns a null resource into the text null, which has no '!' and so yields
            // null.
            String s = clazz.getResource("/" + clazz.getName().replace('.', '/') + ".class") + "";
            
            if(s.indexOf("!") < 0) {
                return null;
            }

            // Drops the jar:file: prefix and everything from '!' on. For example,
            // jar:file:/opt/agent/a.jar!/p/C.class gives /opt/agent/a.jar, and cutting at the last
            // '/' gives /opt/agent. Percent-escapes in the URL are kept as they are.
            s = s.substring("jar:file:".length(), s.indexOf("!"));
            
            String path = s;
            path = path.substring(0, path.lastIndexOf('/'));
            
            return new File(path).getAbsolutePath();
        }
        catch(Exception ex) {
        }
        
        return null;
    }
    
    public static String getJarPath(Class clazz) {
        try {
            String s = clazz.getResource("/" + clazz.getName().replace('.', '/') + ".class") + "";
            
            if(s.indexOf("!") < 0) {
                return null;
            }

            // Same parsing as getJarDirectory, but the jar file's own path is kept.
            s = s.substring("jar:file:".length(), s.indexOf("!"));
            
            return new File(s).getAbsolutePath();
        }
        catch(Exception ex) {
        }
        
        return null;
    }
    
    public static void selfTest(String[] args) throws IOException {
        // Creates test.txt next to the jar holding this class, then prints the directory and
        // whether it is writable.
        String root = getJarDirectory(IoUtils.class);
                
        System.out.println(root);
        
        File file = new File(root, "test.txt");
        
        file.createNewFile();
        
        System.out.println(new File(root).canWrite());
        System.out.println(new File(root).getAbsolutePath());
    }
    
    public static String readFileText(File file ,String encoding) {
        if(file == null) {
            return null;
        }
        
        if(!file.canRead()) {
            return null;
        }
   
        BufferedInputStream in = null;

        try {
            in = new BufferedInputStream(new FileInputStream(file));
            
            byte[] buf = IoUtils.readAllBytes(in);
            
            return new String(buf ,encoding);
        }
        catch(IOException e) {
            e.printStackTrace();
        }
        finally {
            closeInputStream(in);
        }
        
        return null;
    }
    
    public static void appendLine(String file, String line) {
        PrintWriter out = null;

        try {
            // FileWriter with true appends, and println ends the line with the platform line
            // separator. PrintWriter records write errors instead of throwing them.
            out = new PrintWriter(new FileWriter(file, true));

            out.println(line);
        }
        catch (Exception e) {
        }

        IoUtils.closeWriter(out);
    }
    
    public static boolean ensureDirectory(String dir) {
        File file = new File(dir);
        
        if(!file.exists()) {
            // Returns true for any existing path, even a regular file; otherwise returns the
            // result of mkdirs.
            return file.mkdirs();
        }
        
        return true;
    }

    public static Properties loadProperties(File file) {
        BufferedInputStream in = null;
        Properties p = new Properties();

        try {
            in = new BufferedInputStream(new FileInputStream(file));
            
            // A missing or malformed file is ignored. The returned Properties is never null and
            // may hold entries read before a failure.
            p.load(in);
        }
        catch (Exception e) {
        }
        finally {
            closeInputStream(in);
        }
        
        return p;
    }
    
    public static void saveProperties(File f, Properties p) {
        FileOutputStream out = null;
        
        try {
            // Opening truncates any existing file; failures are swallowed, and the stream is still
            // closed in finally.
            out = new FileOutputStream(f);    
            // store() writes a date comment line and escapes keys and values, so load() reads
            // them back exactly.
            p.store(out, null);
        }
        catch (Exception e) {
        }
        finally {
            closeOutputStream(out);
        }
    }

}
