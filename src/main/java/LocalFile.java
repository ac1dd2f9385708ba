/*
 * Provides file access through a JSR-75 FileConnection opened by URL, handing each operation
 * straight to that connection. The two-argument constructor opens the connection. The no-argument
 * constructor leaves none, which isClosed reports, and every instance method other than isClosed
 * and listRoots then fails for lack of a connection. listRoots reads the file system registry and
 * needs no connection.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class LocalFile extends FileBase {
   /**
    * Stays null until the two-argument constructor opens it.
    */
   private FileConnection connection;

   public LocalFile() {
   }

   /**
    * The URL must open a FileConnection, or the cast fails; mode is a Connector access mode such
    * as Connector.READ_WRITE.
    */
   public LocalFile(String url, int mode) throws IOException {
      if (this.isClosed()) {
         this.connection = (FileConnection)Connector.open(url, mode);
      }

   }

   public final boolean isClosed() {
      if (this.connection == null) {
         return true;
      }
      return false;

   }

   /**
    * Lists the entries of the opened directory and converts them to an array through toNameArray.
    */
   public final String[] listNames() throws IOException {
      return toNameArray(this.connection.list());
   }

   public final boolean exists() {
      return this.connection.exists();
   }

   public final long getSize() throws IOException {
      return this.connection.fileSize();
   }

   public final InputStream openInput() throws IOException {
      return this.connection.openInputStream();
   }

   public final OutputStream openOutput() throws IOException {
      return this.connection.openOutputStream();
   }

   /**
    * Writing starts at the given byte offset of the existing file.
    */
   public final OutputStream openOutputAt(long offset) throws IOException {
      return this.connection.openOutputStream(offset);
   }

   public final void close() throws IOException {
      this.connection.close();
   }

   public final void delete() throws IOException {
      this.connection.delete();
   }

   public final void create() throws IOException {
      this.connection.create();
   }

   public final boolean isDirectory() {
      return this.connection.isDirectory();
   }

   public final boolean canRead() {
      return this.connection.canRead();
   }

   public final boolean canWrite() {
      return this.connection.canWrite();
   }

   public final boolean isHidden() {
      return this.connection.isHidden();
   }

   public final long lastModified() {
      return this.connection.lastModified();
   }

   public final void rename(String newName) throws IOException {
      this.connection.rename(newName);
   }

   /**
    * Lists the mounted file system roots and converts them the same way as listNames.
    */
   public final String[] listRoots() {
      return toNameArray(FileSystemRegistry.listRoots());
   }

   public final long availableSize() {
      return this.connection.availableSize();
   }

   /**
    * Passing true adds the sizes of subdirectories to the total.
    */
   public final long directorySize() throws IOException {
      return this.connection.directorySize(true);
   }
}
