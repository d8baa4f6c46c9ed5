/*
 * Browses and edits the device file system through FileConnection. The con field holds the open
 * directory, or is null while the list of file-system roots is shown. openFolder moves con,
 * listEntries lists its contents, and currentPath mirrors its path. Per-entry operations open
 * their own connections through openConnection, resolving entry.url against con's URL or an
 * explicit local path. Most close that connection before returning; openStream instead hands its
 * connection to FileConnectionWriter. freeSpace is refreshed only by resolveChild.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileManager extends FileSystem {

    /**
     * Null means the roots list is shown. In that state openConnection returns null unless a local
     * path is given.
     */
    private FileConnection con = null;

    private long freeSpace = 0;

    private String currentPath = "";

    public FileManager() {}

    /**
     * str is a root name, a child name or "..". A child URL is con's URL plus str, so folder names
     * need their trailing slash. Errors in the first block are swallowed and fall through to the
     * setFileConnection step.
     */
    public final void openFolder(String str, boolean flush) throws Exception {
       
        try {
            if (str == null) return;
         
            // A load in progress or a flush request drops back to the roots list before str is
            // applied.
            if (BrowserController.loading || flush) {
                // сброс к списку корней файловой системы
                if (con != null) {
                    con.close();
                    con = null;
                    currentPath = "";
                }
            }
            if (con == null)  { // находимся в списке корней: открываем выбранный корень
                if (!str.equals("..")) {
                    StringBuffer sb = new StringBuffer("file://");
                    sb.append('/');
                    sb.append(str);
                    con = (FileConnection)Connector.open(sb.toString(), Connector.READ_WRITE);
                    currentPath = con.getPath()+con.getName();
                }
                return;
                
            } else{ // находимся внутри корня
                if (str.equals("..") && con.getName().equals("")) { // выход из корня к списку корней
                    con.close();
                    con = null;
                    currentPath = "";                
                    return;
                }
                else if (!str.equals("..")) {
                    StringBuffer sb = new StringBuffer(con.getURL());
                    sb.append(str);
                    // The new connection is opened before the old one is closed, so a failed open
                    // leaves con where it was.
                    FileConnection next = (FileConnection)Connector.open(sb.toString(), Connector.READ_WRITE);
                    con.close();
                    con = next;
                    currentPath =  con.getPath()+con.getName();
                    return;
                }
            }
        }
        catch(IOException e){
        }
        catch(Exception ie)
        {
        }
        // Reached for ".." below a root's top level, where setFileConnection moves to the parent,
        // and after any error swallowed above. A failure here is rethrown only when str holds no
        // colon.
        try {
            con.setFileConnection(str);
            currentPath = con.getPath() + con.getName();
        } catch(Exception e) {

            if (str.indexOf(":") == -1)
                throw new Exception(e.toString());
        }
    }

    /**
     * Element 0 is always currentPath as a folder entry, and the rest follow in platform order. If
     * listing fails, con is closed and the roots are listed instead.
     */
    public final FileEntry[] listEntries(boolean refresh, boolean showHidden) throws Exception {
        Vector v = new Vector(0);
        
        // флаг 1 - папка, 2 - файл
        v.addElement(new FileEntry(currentPath, (byte) 1));

        Enumeration list = null;
        try {
            if (con == null)
            {
                list = FileSystemRegistry.listRoots();
            }
            else 
            {
                list = con.list("*", showHidden);
            }
        } catch (Exception e)
        {	
            if (con != null) con.close();
            con = null;
            list = FileSystemRegistry.listRoots();
        }
        while (list.hasMoreElements()) {
            String next = (String) list.nextElement();
            FileEntry entry;
            // Names ending in '/' become folders. File entries also get the type flag that
            // FileBrowser2.getFileType returns.
            if (next.charAt(next.length() - 1) == '/')
               entry = new FileEntry(next, (byte) 1);
            else {
                entry = new FileEntry(next, (byte) 2);
                entry.setFlag(FileBrowser2.getFileType(next), true);
            }
 
            // Reading attributes costs one extra connection per entry, so it happens only when
            // hidden entries are shown.
            if (showHidden) {
                entry = readAttributes(entry);
            }
    
            v.addElement(entry);
        }
        FileEntry[] elements = new FileEntry[v.size()];
        v.copyInto(elements);

        return elements;
    }

    public final void setMode(byte mode) {}

    public final String getRootPath() {
        return currentPath;
    }

    public final long getFreeSpace() {
        return freeSpace;
    }

    /**
     * With checkonly false, a missing file is first created empty. The connection is closed right
     * after the stream opens, and the caller owns the stream. Any IOException yields null.
     */
    public final DataInputStream openInput(FileEntry entry, boolean checkonly) {
        FileConnection fc = null;
        try {
            fc = openConnection(entry.url, Connector.READ_WRITE, null);
            if (!fc.exists() && !checkonly) fc.create();
            DataInputStream dis = fc.openDataInputStream();
            fc.close();
            return dis; 
        } catch (IOException e) {
            try {
                if (fc != null) fc.close();
            } catch (IOException ce) {}
        }
        return null;
    }

    public final DataOutputStream openOutput(FileEntry entry) {
        try {
            FileConnection fc = openConnection(entry.url, Connector.READ_WRITE, null);
            if (!fc.exists()) fc.create();
            DataOutputStream dos = fc.openDataOutputStream();
            fc.close();
            return dos;
        } catch (IOException ioe) {}
        return null;
    }

    /**
     * Sets both attributes, then reads them back, because the file system may ignore them. Only a
     * failed request for hidden or for read-only is reported.
     */
    public final void writeAttributes(FileEntry entry) throws Exception {
        FileConnection fc = null;
        try {        
            fc = openConnection(entry.url, Connector.READ_WRITE, null);
            // флаг 2 - скрытый, флаг 1 - доступен для записи
            boolean isHidden = entry.hasFlag((byte) 2);
            boolean canWrite = entry.hasFlag((byte) 1);
            fc.setHidden(isHidden);
            fc.setWritable(canWrite);
            
            if (isHidden && fc.isHidden() != isHidden) {
                throw new Exception("Нельзя установить 'Скрытый'.\nФайловая система не поддерживает.");
            }
            if (!canWrite  && fc.canWrite() != canWrite) {
                throw new Exception("Нельзя установить 'Только для чтения'.\nФайловая система не поддерживает");
            }
        } catch (IOException ioe) {
            throw new Exception("Ошибка выполнения операции: " +ioe.getMessage());
        } catch (SecurityException se) {
            // A security error is replaced by a message asking the user to allow file-system
            // access.
            throw new SecurityException("Ошибка безопастности телефона.\nРазрешите доступ к файловой системе.");
        } finally {
            if (fc != null) fc.close();
        }
    }
    private final FileEntry readAttributes(FileEntry entry) {
        FileConnection fc = null;
        try {
            StringBuffer url = new StringBuffer();
            if (con == null) {
                //-- режим root 
                url.append("file:///");
            } else {
                url.append(con.getURL());
            }
            url.append(entry.url);

            fc = (FileConnection) Connector.open(url.toString(), Connector.READ);

            entry.setFlag((byte) 2, fc.isHidden());
            entry.setFlag((byte) 1, fc.canWrite());
            fc.close();


        } catch (Exception e) {
            try {
                if (fc != null) fc.close();
            } catch (IOException ce) {}
        }
    return entry;
    }

    /**
     * With no localpath and no con, the entry is a root, so size is the root's total size.
     * Otherwise size is the folder's size including subfolders, or the file's size. Both paths
     * refresh freeSpace. On IOException the entry comes back with whatever was set before the
     * failure.
     */
    public final FileEntry resolveChild(FileEntry fentry, String localpath) {
      
        FileConnection fc = null;
        try {
            if (localpath == null && con == null) { // корень файловой системы: общий и свободный объём
             	StringBuffer url = new StringBuffer("file://");
             	url.append('/');
             	url.append(fentry.url);
             	fc = (FileConnection)Connector.open(url.toString(), Connector.READ);
                    
                	fentry.size  = fc.totalSize();
				freeSpace = fc.availableSize();
			fc.close();
             } else {
            fc = openConnection(fentry.url, Connector.READ, localpath);
            fentry.size  = fentry.isFolder() ? fc.directorySize(true) : fc.fileSize();
            fentry.summary = new Date(fc.lastModified()).toString();
            fentry.modified = fc.lastModified(); 
            freeSpace = fc.availableSize();
            fentry.setFlag((byte) 1, fc.canWrite());
            fentry.setFlag((byte) 2, fc.isHidden());
            fc.close();
             }
        } catch (IOException ioe) 
        {
        	ioe.printStackTrace();
            try {
                if (fc != null) fc.close();
            } catch (IOException ce) {}
        }
        return fentry;
    }
  
    /**
     * A marked entry first moves con into the folder named by its label, and existence is then
     * tested relative to the new con. Any failure gives false.
     */
    public final boolean isReadable(FileEntry fentry) { 
        try {
            if (fentry.marked) {
                openFolder(fentry.label, false);
            }            
            FileConnection fc;
            boolean exists = (fc = openConnection(fentry.url, Connector.READ, null)).exists();
            fc.close();
            return exists;
        } catch(Exception ioe) {}
        return false;
    }

    /**
     * newfile is not used. The read-write connection and entry.size go to the writer, which then
     * owns the connection.
     */
    public final StreamSink openStream(FileEntry entry, boolean newfile) throws Exception {
        try {
            return new FileConnectionWriter(openConnection(entry.url, Connector.READ_WRITE, null), entry.size);
        } catch (IOException e) {
            throw new IOException(e.toString());
        }
    }
    /**
     * Streams the file into out using a 15 KB buffer when out reports open and 5 KB otherwise.
     * After each chunk, the running total goes to ctx.pause: with full 15360-byte reads, a
     * 40000-byte file reports 15360, 30720, then 40000. out is not closed here.
     */
    public final void copyTo(FileEntry entry, StreamSink out, TaskContext2 ctx, String localpath, int mode) throws Exception {
        InputStream in = null;
        FileConnection fc = null;
        try { 
            fc = openConnection(entry.url, Connector.READ, localpath);
            if (fc.isDirectory()){
                fc.close();
                throw new Exception("Не могу скопировать папку: " + entry.url);
            } else if (!fc.exists()) {
                fc.close();
                throw new Exception("Файл не найден: " + entry.url);
            }
            in = fc.openInputStream();
            long copied = 0;
            byte[] buf = new byte[(out.isOpen()) ? 15*1024 : 5*1024];
            int len;
       
            while ((len = in.read(buf)) != -1) {
               out.write(buf, 0, len);
                ctx.pause(copied += len);
            }
            
            in.close();
            fc.close();
        } catch(IOException e) { 
            if (in != null) in.close();
            if (fc != null) fc.close();
            throw new Exception(e.getMessage());
        } catch(InterruptedException ie) { 
            if (in != null)
            {
            	in.close();
            	fc.close();
            }
            throw new InterruptedException();
        }
    }
    public final void disconnect() {
        try { 
            if (con != null) con.close();
        } catch(IOException e){}
    }

    private FileConnection openConnection(String fn, int mode, String localpath) throws IOException {
        FileConnection fc = null;
        if (this.con != null || localpath != null) {
            StringBuffer url = new StringBuffer();
            if(localpath == null) {
                url.append(this.con.getURL());
            } else {
                url.append("file://");
                 url.append(localpath);
            }
            url.append(fn);
           fc = (FileConnection)Connector.open(url.toString(), mode); 
        }
        return fc;
    } 
    
    /**
     * On failure, a folder entry is also deselected before the error is thrown.
     */
    public final void delete(FileEntry entry)  throws Exception{

        FileConnection fc = null;
        try {
            fc = openConnection(entry.url, Connector.READ_WRITE, null);
            if (fc != null) {
                fc.delete();
            }
            
        } catch (IOException e) {
            if (entry.isFolder()) entry.selected = false;
            throw new Exception("Ошибка удаления ");        }
        finally {
            if (fc != null) fc.close();
        }
    }   

	/**
	 * Unlike getRootPath, this returns an empty string whatever folder is open.
	 */
	public final String getCurrentPath() {
		return "";
	}
	/**
	 * IOException, invalid names and other errors map to distinct messages, and the connection is
	 * closed in every case.
	 */
	public final void rename(FileEntry entry, String newName) throws Exception{
        FileConnection fc = null;
        try {           
            fc = openConnection(entry.url, Connector.READ_WRITE, null);
            fc.rename(newName);
        } catch(IOException e) {
        	throw new Exception("Невозможно переименовать ");
        } catch(IllegalArgumentException ie) {
            throw new Exception("Неверное имя файла ");
        } catch (Exception ie) {
            throw new Exception(ie.toString());
        } finally {
            if (fc != null) fc.close();
        }
    }
	/**
	 * A missing trailing '/' is added, so "docs" becomes "docs/" while "docs/" stays as it is,
	 * because FileConnection names directories with a trailing slash.
	 */
	public final void makeFolder(String path) throws Exception {
        FileConnection fc = null;
        try {
            if (path.lastIndexOf('/') < path.length()-1) {
                path = path + '/'; 
            }
            fc = openConnection(path, Connector.READ_WRITE, null);
                fc.mkdir();
            } catch (IOException e) 
        {
        	throw new Exception("Не могу создать папку: ");
        } finally {
            if (fc != null) fc.close();
        }
    }
}
