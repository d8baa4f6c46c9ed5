/*
 * Serves the local side of a file browser through a device FileConnection API. One long-lived
 * connection marks the current folder, and most other operations open short-lived connections by
 * appending an entry's url to that folder's URL. With no current folder, the roots from
 * FileSystemRegistry are shown instead. openFolder moves the current folder into a child, up to
 * its parent, or out to the root list. listEntries then enumerates it, placing the current path
 * first as a folder entry and reading each child's writable and hidden attributes.
 */
import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.io.file.FileSystemRegistry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;

public final class LocalFileSystem extends FileSystem
{    
    /**
     * Connection to the current folder, or null while the root list is shown; openConnection
     * builds child URLs from it.
     */
    private FileConnection connection;
    /**
     * Path plus name of the current folder, empty at the root list; listEntries shows it as the
     * first entry.
     */
    private String currentPath = "";
    /**
     * Free bytes last reported by resolveChild, and 0 until that method has run.
     */
    private long freeSpace = 0;
    
    
    public LocalFileSystem()
    {        
        super();
        connection = null;
        currentPath = "";
    }
    
    
    public final void openFolder(String url, boolean flush) throws Exception
    {
        try {

            if(url == null) return;
            // While the browser is loading, or when flush is requested, the current folder is
            // dropped so that url is opened from the roots again.
            if((BrowserController.loading || flush) && connection != null) {
             connection.close();
              connection = null;
              currentPath = "";
            }
            
            if(connection == null) {
                // At the root list there is no parent to move to, so .. is ignored.
                if(url.equals("..")) return;
                StringBuffer buffer = new StringBuffer("file://");
                buffer.append('/');
                buffer.append(url);
                connection = (FileConnection) Connector.open(buffer.toString(), Connector.READ_WRITE);
                currentPath = connection.getPath() + connection.getName();
                return;
            } else if(url.equals("..") && connection.getName().equals("")) {
                connection.close();
                connection = null;
                currentPath = "";
                return;
            } else if(!url.equals("..")) {
                StringBuffer buffer = new StringBuffer(connection.getURL());
                buffer.append(url);
                // The child is opened before the old connection is closed, so a failed open leaves
                // the current folder unchanged.
                FileConnection next = (FileConnection) Connector.open(buffer.toString(), Connector.READ_WRITE);
                connection.close();                
                connection = next;
                currentPath = connection.getPath() + connection.getName();
                return;
            }
            
        } catch(IOException ioe) {
            throw new Exception(ioe.toString());
        } catch(Exception e) {
            throw new Exception(e.toString());
        }

        try {  // move to the parent folder
            // Only .. inside a folder reaches this point, and setFileConnection retargets the same
            // connection at the parent.
            connection.setFileConnection(url);
            currentPath = connection.getPath() + connection.getName();
        } catch(Exception e) {
            if(url.indexOf(":") == -1)
                throw new Exception(e.toString());
            else e.printStackTrace();
        }
    }
    
    
    public final void setMode(byte mode) {
    }

    public final FileEntry[] listEntries(boolean refresh, boolean showHidden) throws Exception
    {
        Vector temp = new Vector(0);        
        // The first entry is always the current folder itself, with type 1, ahead of any children.
        temp.addElement(new FileEntry(currentPath, (byte) 1));        
        FileEntry entry;
        
        Enumeration ls = null;
        try {
            // A failure while listing the current folder drops the connection and lists the roots
            // instead.
            if(connection == null) try {
                ls = FileSystemRegistry.listRoots();
            } catch(Exception e) {
                if(connection != null) connection.close();
                connection = null;
                ls = FileSystemRegistry.listRoots();
            }
            else ls = connection.list("*", showHidden);
        } catch(Exception e) {
            if(connection != null) connection.close();
            connection = null;
            ls = FileSystemRegistry.listRoots();
        }
                
        while (ls.hasMoreElements()) {            
            String url = (String) ls.nextElement();
            // names ending with '/' are folders (type 1), the rest are files (type 2)
            if (url.charAt(url.length() - 1) == '/') {
                entry = new FileEntry(url, (byte) 1);                
            } else {
                entry = new FileEntry(url, (byte) 2);
                entry.setFlag(FileBrowser2.getFileType(url), true);                
            }            
            // fillAttributes swallows its own errors, so an entry whose attributes cannot be read
            // is still added with its flags unchanged.
            temp.addElement(fillAttributes(entry));
        }  
        
        FileEntry [] entries = new FileEntry[temp.size()];
        temp.copyInto(entries);
        return entries;
    }

    
    public final String getRootPath()
    {
        return currentPath;
    }
    
    
    public final long getFreeSpace()
    {
        return freeSpace;
    }
    
    
    /**
     * Applies the entry's hidden and writable flags, then reads them back. An error is thrown only
     * when hidden was requested but did not take, or read-only was requested but did not take.
     */
    public final void writeAttributes(FileEntry entry) throws Exception
    {
        FileConnection c = null;
        try {
            c = openConnection(entry.url, Connector.READ_WRITE, null);
            // flag 2 is "hidden", flag 1 is "writable"
            boolean hidden = entry.hasFlag((byte) 2);
            boolean writable = entry.hasFlag((byte) 1);
            c.setHidden(hidden);
            c.setWritable(writable);
            
            if(hidden && c.isHidden() != hidden)
                throw new Exception("Нельзя установить 'Скрытый'.\nФайловая система не поддерживает.");
            else if(!writable && c.canWrite() != writable)
                throw new Exception("Нельзя установить 'Только для чтения'.\nФайловая система не поддерживает");
            
        } catch(IOException e) {
            throw new Exception("Ошибка выполнения операции: " + e.getMessage());
        } catch(SecurityException x) {
            throw new SecurityException("Ошибка безопастности телефона.\nРазрешите доступ к файловой системе.");
        } finally {
            if(c != null) c.close();
        }            
    }
    
    
    private final FileEntry fillAttributes(FileEntry entry)
    {
        FileConnection c = null;
        try { 
            
            c = this.connection == null ? 
                (FileConnection)Connector.open("file://" + '/' + entry.url, Connector.READ) :
                    openConnection(entry.url, Connector.READ, null);      
            entry.setFlag((byte) 1, c.canWrite());
            entry.setFlag((byte) 2, c.isHidden());
            c.close();
            
        } catch(Exception e) {
            if(c != null) c.close();
        }
        return entry;        
    }    
    
    
    public final FileEntry resolveChild(FileEntry source, String path)
    {
        FileConnection c = null;
        try { 
            
            // A root entry, with no path and no current folder, takes the volume's total size and
            // sets freeSpace from the same volume.
            if(path == null && this.connection == null) {
                StringBuffer buffer = new StringBuffer("file://");
                buffer.append('/');
                buffer.append(source.url);
                c = (FileConnection) Connector.open(buffer.toString(), Connector.READ_WRITE);                
                source.size = c.totalSize();
                freeSpace = c.availableSize();
                c.close();
            } else {
                
                c = openConnection(source.url, Connector.READ_WRITE, path);                
                source.size = source.isFolder() ? c.directorySize(true) : c.fileSize();
                source.summary = new Date(c.lastModified()).toString();
                source.modified = c.lastModified();
                this.freeSpace = c.availableSize();
                source.setFlag((byte) 1, c.canWrite());
                source.setFlag((byte) 2, c.isHidden());
                c.close();
            }            
            
        } catch(IOException e) {
            if(c != null) c.close();
        }
        return source;
    }
    
    
    public final boolean isReadable(FileEntry entry)
    {
        try { 

            // A marked entry first has its label opened as a folder, which moves the current
            // folder before the existence check.
            if(entry.marked)
                openFolder(entry.label, false);
            
            FileConnection c = openConnection(entry.url, Connector.READ, null);
            // Any exception along the way, including opening a folder, makes the result false.
            boolean exists = c.exists();
            c.close();
            return exists;
            
        } catch(Exception e) { return false; }
    }
    
    
    public final StreamSink openStream(FileEntry entry, boolean mkdir) throws Exception
    {
        try {
            
            FileConnection c = openConnection(entry.url, Connector.READ_WRITE, null);            
            // The connection is handed to the sink together with the entry size and is left open
            // here.
            return new FileDataSink(c, entry.size);
            
        }  catch (IOException ex) { 
            throw new IOException(ex.toString());
        }
    }
    
    
    public final void copyTo(FileEntry src, StreamSink dst, TaskContext2 ctx, 
            String targetPath, int moveMode) throws Exception
    {
        InputStream in = null;
        FileConnection c = null;
        try {

            // A non-null targetPath resolves src.url under that path instead of the current
            // folder.
            c = openConnection(src.url, Connector.READ, targetPath);
            if(c.isDirectory()) { c.close(); throw new Exception("Не могу скопировать папку " + src.url); }
            if (!c.exists()) { c.close(); throw new Exception("Файл не найден " + src.url); }
            in = c.openInputStream();
            long nread = 0, totread = 0;
            // The buffer is 15 KB when dst is already open and 5 KB otherwise.
            byte [] copybuf = new byte[dst.isOpen() ? 15 * 1024 : 5 * 1024];
            while ((nread = in.read(copybuf)) != -1) {
                totread += nread;
                dst.write(copybuf, 0, (int)nread);
                // Reports the running byte total after each chunk. An InterruptedException thrown
                // here closes the streams and is rethrown to cancel the copy.
                ctx.pause(totread);
            }
            in.close();
            c.close();
            
        }  catch (IOException ex) {
            try {
                if(in != null) in.close();
            } catch(IOException e) { }
            if(c != null) c.close();
            throw new Exception(ex.getMessage());
        } catch(InterruptedException ie) {
            try {
                if(in != null) { in.close(); c.close(); }  
            } catch(IOException e) { }
            throw ie;
        }
    }    
    
    
    public final void disconnect()
    {
        if(connection != null) 
            connection.close();
    }

    
    /**
     * When the file is missing and checkOnly is false, an empty file is created first. Under the
     * Generic Connection Framework, closing the connection while a stream is open keeps it open
     * until that stream is closed.
     */
    public final DataInputStream openInput(FileEntry file, boolean checkOnly)
    {
        FileConnection c = null;
        try {            
            
            c = openConnection(file.url, Connector.READ_WRITE, null);
            if (!c.exists() && !checkOnly) c.create();            
            DataInputStream in = c.openDataInputStream();
            // Returns null on I/O failure, so callers must check the result before reading.
            c.close();
            return in;
            
        } catch (IOException e) {
            if(c != null) c.close();
            return null;
        }       
    }

    
    public final DataOutputStream openOutput(FileEntry file) 
    {
        try {
            
            FileConnection c = openConnection(file.url, Connector.READ_WRITE, null);            
            // A missing file is created first. The connection closes at once, while the stream
            // stays usable until it is closed.
            if (!c.exists()) c.create();
            DataOutputStream out = c.openDataOutputStream();
            c.close();            
            return out;
            
        } catch (IOException e) {
            return null;
        } 
    }    
        
    
    private FileConnection openConnection(String url, int mode, String path) throws IOException
    {
        FileConnection c = null;
        if(this.connection != null || path != null) {
            StringBuffer b = new StringBuffer();
            if(path == null) b.append(this.connection.getURL());
            else { b.append("file://"); b.append(path);}
            b.append(url);
            c = (FileConnection) Connector.open(b.toString(), mode);
        }
        return c;
    }
    
    
    public final void delete(FileEntry entry) throws Exception
    {
        FileConnection c = null;
        try {
            c = openConnection(entry.url, Connector.READ_WRITE, null);
            // The null check covers the root list, where no connection is built and nothing is
            // deleted.
            if(c != null) c.delete();
        } catch (IOException e) {
            // A folder entry has its selected field cleared before the error is thrown.
            if(entry.isFolder()) entry.selected = false;
            throw new Exception("Ошибка удаления ");
        } finally {
            if(c != null) c.close();
        }
    }
    
    
    public final String getCurrentPath()
    {
        return "Локальное";
    }
    
    
    public final void rename(FileEntry entry, String newName) throws Exception
    {
        FileConnection c = null;
        try {
            (c = openConnection(entry.url, Connector.READ_WRITE, null)).rename(newName);
        } catch (IOException e) {
            throw new Exception("Невозможно переименовать ");
        } catch (IllegalArgumentException e) {
            throw new Exception("Неверное имя файла ");
        } catch(Exception e) {
            throw new Exception(e.toString());
        } finally {
            if(c != null) c.close();
        }
    }
    
    
    public final void makeFolder(String name) throws Exception
    {
        FileConnection c = null;
        try {
            // A name containing a slash that is not at its end gets one appended, and one more
            // slash is always added, so a/b becomes a/b// and c becomes c/.
            if(name.lastIndexOf('/') != -1 && name.lastIndexOf('/') < (name.length() - 1))
                name = name + '/';
            (c = openConnection(name + '/', Connector.READ_WRITE, null)).mkdir();
        } catch(IOException e) {
            throw new Exception("Не могу создать папку ");
        } finally {
            if(c != null) c.close();
        }
    }
    
}
