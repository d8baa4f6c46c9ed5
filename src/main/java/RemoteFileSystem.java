/*
 * Presents a remote server reached through FtpClient as a FileSystem. The constructor logs in and
 * records the working directory, listEntries fetches that directory into an array whose first
 * entry stands for the directory itself, and openFolder changes directory on the server. Listings
 * are kept in a small cache ordered from oldest to newest, with cacheCount leading slots in use.
 * listEntries, delete and makeFolder store their updated listing in the newest slot, so
 * currentFiles and that slot stay the same array. Client and I/O failures are rethrown as plain
 * Exception carrying the server's message.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;

public final class RemoteFileSystem extends FileSystem
{
  /**
   * Static and set only to true by checkFeatures, so once any construction matches a key,
   * readAvailable polls for all instances.
   */
  private static boolean sleepWaitEnabled = false;
  private static final String[] featureKeys = { "R1AA008" };
  private FtpClient client = null;
  private String currentDir = null;
  private FileEntry[] currentFiles = null;
  private FileEntry[][] listingCache = new FileEntry[1][];
  private byte cacheCount = 0;
  private ServerSettings settings = null;

  public RemoteFileSystem(ServerSettings server, String anonymousPassword, byte mode)
    throws Exception
  {
    try
    {
      checkFeatures();
      this.settings = server;
      // The cache is sized before the client exists; with currentFiles still null, setMode leaves
      // every slot empty.
      setMode(mode);
      this.client = new FtpClient();
      this.client.port = server.port;
      this.client.passiveMode = server.passive;

      // For anonymous profiles the login is anonymous with the supplied password; otherwise
      // user and password are passed as the credentials.
      if (server.anonymous)
        this.client.login(server.address, "anonymous", anonymousPassword);
      else {
        this.client.login(server.address, server.user, server.password);
      }
      this.currentDir = this.client.getWorkingDirectory();
    } catch (ConnectionNotFoundException e) {
      // A ConnectionNotFoundException becomes a message naming the host; any other failure keeps
      // only its message text.
      throw new Exception("Неизвестный хост или нет соединения с: " + server.address);
    } catch (Exception e) {
      throw new Exception(e.getMessage());
    }
  }

  public final FileEntry[] listEntries(boolean refresh, boolean flag) throws Exception {
    if ((refresh) || (this.currentFiles == null)) {
      // When a listing already exists, the fresh one replaces the newest cache slot instead of
      // being pushed as another listing.
      int i = (this.currentFiles != null) && (this.listingCache.length > 0) ? 1 : 0;

      // Cleared before fetching, so a failed listing leaves null and the next call fetches again
      // even without refresh.
      this.currentFiles = null;

      try
      {
        if (refresh)
          this.currentDir = this.client.getWorkingDirectory();

        FileListing listing = this.client.listFiles();
        this.currentFiles = new FileEntry[listing.count() + 1];
        // Slot 0 stands for the current directory, which is why the array has count() + 1 entries;
        // findCachedListing matches cached listings by this entry's url.
        FileEntry dirEntry = new FileEntry(this.currentDir, (byte)1);
        this.currentFiles[0] = dirEntry;
        int j = 1;

        while (listing.next()) {
          FileEntry entry = new FileEntry(listing.getName(), listing.getType());

          entry.size = listing.getSize();
          entry.summary = listing.getDetails();
          // Listing columns land in the fields as named here: group in label, owner in path, modes
          // in name.
          entry.label = listing.getGroup();
          entry.path = listing.getOwner();
          entry.name = listing.getModes();
          entry.setFlag(
            (byte)7, true);

          entry.setFlag(FileBrowser2.getFileType(entry.url), true);

          this.currentFiles[j] = entry;
          j++;
        }

        if (i != 0)
          this.listingCache[(this.cacheCount - 1)] = this.currentFiles;
        else
          pushCache(this.currentFiles);
      }
      catch (CancelException e) {
        throw new Exception(e.getMessage());
      } catch (IOException e) {
        throw new Exception(e.getMessage());
      }
    }
    return this.currentFiles;
  }

  public final String getCurrentPath()
  {
    // Returns the profile's name field, while getRootPath returns the server directory.
    return this.settings.name;
  }

  public final String getRootPath()
  {
    return this.currentDir;
  }

  /**
   * Linear search by url over the current listing, slot 0 included; false when nothing is listed.
   */
  public final boolean isReadable(FileEntry entry)
  {
    if (this.currentFiles != null) {
      for (int i = 0; i < this.currentFiles.length; i++) {
        if (this.currentFiles[i].url.equals(entry.url)) {
          return true;
        }
      }
    }

    return false;
  }

  public final DataInputStream openInput(FileEntry entry, boolean flag)
  {
    return null;
  }

  public final FileEntry resolveChild(FileEntry entry, String name)
  {
    return entry;
  }

  // enables polled reads on platforms matching a feature key
  private static void checkFeatures() {
    for (int i = 0; i < featureKeys.length; i++)
      if (PlatformDetector.platformContains(featureKeys[i])) sleepWaitEnabled = true; 
  }

  /**
   * Returns the number of bytes read, or -1 when nothing could be read, and never fills the last
   * byte of buffer.
   */
  public static final int readAvailable(InputStream in, byte[] buffer) throws IOException {
    int i = 0;
    if (sleepWaitEnabled) {
      long waited = 0;
      try {
        // wait for data, giving up after 2.5 seconds
        while (in.available() == 0) {
          try {
            Thread.sleep(20L);
            waited += 20;
            // The 2500 ms limit allows 125 polls; the timeout IOException is caught below and,
            // with nothing read yet, reported as -1.
            if (waited >= 2500L) throw new IOException("FileSystemRemote: readInputStream().4. Time out received!!!");
          }
          catch (InterruptedException e) {
          }
        }
        int j = in.available();
        // Reads at most what is available, capped one short of the buffer: 8000 available with a
        // 5120-byte buffer reads up to 5119.
        i = in.read(buffer, 0, j < buffer.length - 1 ? j : buffer.length - 1);
        j = in.available();
      }
      catch (IOException e) {
        if (i == 0) i = -1;
      }
    } else {
      // With nothing available, the single-byte read blocks until data or end of stream arrives.
      if (in.available() == 0) {
        int k = in.read();
        if (k != -1) {
          buffer[0] = (byte)k;
          i++;
        }
        else {
          i = -1;
        }
      }

      if (i >= 0) {
        int m = in.available();
        // Adds whatever arrived meanwhile after the first byte: one byte read and 100 available
        // gives up to 101 in total.
        i += in.read(buffer, i, m < buffer.length - 1 - i ? m : buffer.length - 1 - i);
      }
    }

    return i;
  }

  public final StreamSink openStream(FileEntry entry, boolean flag) throws Exception {
    return new ServerWriter(this.client, entry.url, flag);
  }

  public final void copyTo(FileEntry entry, StreamSink sink, TaskContext2 task, String sourcePath, int value)
    throws Exception, InterruptedException
  {
    InputStream in = null;
    try {
      in = this.client.openInputStream(entry.url, false, sourcePath);
      long received = 0L;
      byte[] buffer = new byte[5120];
      int i;
      // Copies chunks into sink until readAvailable returns -1, passing the running byte total to
      // task.pause after each chunk.
      while ((i = readAvailable(in, buffer)) != -1) {
        sink.write(buffer, 0, i);
        received += i;
        task.pause(received);
      }
      // finishRetrieve runs only after a complete read.
      this.client.finishRetrieve(in);
    } catch (InterruptedException e) {
      try {
        if (in != null) in.close();
      }
      catch (Exception closeError) {
      }
      // On interruption the stream is closed and checkReply is called for the RETR command before
      // an InterruptedException is rethrown, so callers can tell cancellation apart from failure.
      this.client.checkReply("RETR ");
      throw new InterruptedException();
    } catch (Exception e) {
      try {
        if (in != null) in.close();
      }
      catch (Exception closeError) {
      }
      throw new Exception("Сообщение сервера:" + e.getMessage());
    }
  }

  public final void delete(FileEntry entry) throws Exception {
    try {
      if (entry.isFolder()) {
        this.client.removeDirectory(entry.url);
      } else {
        this.client.deleteFile(entry.url);
      }

      // Builds a copy one shorter without the entry, matched by identity: five entries with a
      // match at index 2 give four. The i < remaining.length test keeps the copy in range when the
      // entry is absent, and the copy is then dropped.
      FileEntry[] remaining = new FileEntry[this.currentFiles.length - 1];
      boolean found = false;
      int i = 0;
      for (int j = 0; j < this.currentFiles.length; j++) {
        if (this.currentFiles[j] == entry) {
          found = true; } else {
          if (i < remaining.length) {
            remaining[i] = this.currentFiles[j];
          }
          i++;
        }
      }
      if (found) {
        this.currentFiles = remaining;
        this.listingCache[(this.cacheCount - 1)] = this.currentFiles;
      }
    } catch (IOException e) {
      // On failure, a folder entry is unselected.
      if (entry.isFolder()) entry.selected = false;
      throw new Exception("Сообщение сервера:" + e.getMessage());
    }
    catch (CancelException e) {
      if (entry.isFolder()) entry.selected = false;
      throw new Exception("Сообщение сервера:" + e.getMessage());
    }
  }

  public final void rename(FileEntry entry, String newName) throws Exception {
    try {
      this.client.renameFile(entry.url, newName);
      // Only the url changes; if the entry came from the current listing, that array and its cache
      // slot show the new name too, since they hold the same object.
      entry.url = newName;
    } catch (IOException e) {
      throw new Exception("Сообщение сервера:" + e.getMessage());
    }
    catch (CancelException e) {
      throw new Exception("Сообщение сервера:" + e.getMessage());
    }
  }

  public final void makeFolder(String name) throws Exception
  {
    try {
      this.client.makeDirectory(name);
      FileEntry entry = new FileEntry(name, (byte)1);
      // Appends the new folder as the last entry instead of sorting it in; like delete, it needs a
      // current listing and a used cache slot.
      FileEntry[] extended = new FileEntry[this.currentFiles.length + 1];
      System.arraycopy(this.currentFiles, 0, extended, 0, this.currentFiles.length);
      extended[(extended.length - 1)] = entry;
      this.currentFiles = extended;
      this.listingCache[(this.cacheCount - 1)] = this.currentFiles;
    } catch (IOException e) {
      throw new Exception("Сообщение сервера:" + e.getMessage());
    }
    catch (CancelException e) {
      throw new Exception("Сообщение сервера:" + e.getMessage());
    }
  }

  // returns a cached listing for the path and moves it to the newest slot
  private FileEntry[] findCachedListing(String path) {
    if (this.listingCache.length == 0)
      return null;
    int i = this.cacheCount - 1;
    boolean found = false;
    int m = 0;
    // Only the cacheCount used slots are searched, oldest first, and the first listing whose
    // slot-0 url equals path wins.
    for (int j = 0; j < this.cacheCount; j++) {
      if ((this.listingCache[j] != null) && (path.equals(this.listingCache[j][0].url)))
      {
        found = true;
        m = j;
        break;
      }
    }
    FileEntry[] listing = null;

    if (found) {
      listing = this.listingCache[m];
      // With cacheCount 3 and a hit at slot 0, slots 1 and 2 move down and the count drops to 2;
      // the listing is then stored at slot 2, bringing the count back to 3.
      shiftCache(m, i);
      this.listingCache[this.cacheCount] = listing;
      this.cacheCount += 1;
    }

    return listing;
  }

  /**
   * Moves slots from + 1 through to down by one, clears slot to and lowers cacheCount by one; the
   * bounds test keeps i + 1 inside the array.
   */
  private void shiftCache(int from, int to) {
    if (this.listingCache.length == 0)
      return;
    for (int i = from; i < to; i++) {
      if (i < this.listingCache.length - 1)
        this.listingCache[i] = this.listingCache[(i + 1)];
    }
    this.listingCache[to] = null;

    if (from <= to)
      this.cacheCount = ((byte)(this.cacheCount - 1));
  }

  private void pushCache(FileEntry[] listing)
  {
    if (this.listingCache.length == 0)
      return;
    // When every slot is used, the oldest (slot 0) is dropped first: four full slots shift down to
    // three, and the new listing goes into slot 3.
    if (this.cacheCount == this.listingCache.length) shiftCache(
        0, this.listingCache.length - 1);
    this.listingCache[this.cacheCount] = listing;
    this.cacheCount = ((byte)(this.cacheCount + 1));
  }

  public final void setPassiveMode(boolean passive)
  {
    this.client.passiveMode = passive;
  }

  public final void setPermissions(FileEntry entry, String permissions) throws Exception {
    try {
      // chmod takes the permission string before the path.
      this.client.chmod(permissions, entry.url);
    } catch (Exception e) {
      throw new Exception("Ответ сервера: " + e.getMessage());
    }
  }

  /**
   * Changes the server's directory, records the resulting working directory in the settings'
   * remotePath field and reuses a cached listing for it if one exists. A null path stays, as in the
   * phone's file systems.
   */
  public final void openFolder(String path, boolean flag) throws Exception
  {
    if (path == null) return;
    try
    {
      this.client.changeDirectory(path);
      this.currentDir = this.client.getWorkingDirectory();
      this.settings.remotePath = this.currentDir;
      // A cache miss returns null, so the next listEntries call fetches the directory from the
      // server.
      this.currentFiles = findCachedListing(this.currentDir);
    }
    catch (IOException e) {
      throw new Exception(e.getMessage());
    }
    catch (CancelException e) {
      throw new Exception(e.getMessage());
    }
  }

  public final void disconnect()
  {
    try
    {
      // If the client fails to disconnect, the exception is printed and every field keeps its
      // value.
      this.client.disconnect();
      this.client = null;
      this.currentFiles = null;
      // currentFiles is cleared first, so setMode allocates a single empty slot and pushes
      // nothing.
      setMode((byte)0);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void setMode(byte size)
  {
    if (this.listingCache != null) {
      if (this.listingCache.length == size) return;

      this.listingCache = null;
    }

    // The cache holds size + 1 listings, so mode 3 gives four slots. Reallocating discards every
    // cached listing but the current one, which the listing, delete and mkdir update in place.
    this.listingCache = new FileEntry[size + 1][];

    for (int i = 0; i < this.listingCache.length; i++) {
      this.listingCache[i] = null;
    }
    this.cacheCount = 0;
    if (this.currentFiles != null) pushCache(this.currentFiles);
  }
}
