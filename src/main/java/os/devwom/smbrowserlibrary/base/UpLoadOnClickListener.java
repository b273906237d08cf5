/*
 * Click handler that makes the browser read the directory one level up from its current entry. For
 * a packed entry at its root, it uses its root file's parent when there is one.
 */
package os.devwom.smbrowserlibrary.base;

import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;

final class UpLoadOnClickListener implements SMBFilerootException.onClickListener {

   @Override
   public boolean onClick(FileBrowserExecutor browser) {
      SMBFileroot curFile = browser.getCurrentSMBFileroot();
      SMBFileroot toRead;
      if (!curFile.isRoot()) {
         toRead = curFile.getParentFile();
      } else if (curFile instanceof SMBFilerootPacked) {
         toRead = ((SMBFilerootPacked) curFile).getRootFile();
         if (toRead != null) {
            toRead = toRead.getParentFile();
         } else {
            // With no root file, it falls back to the packed entry's own parent.
            toRead = curFile.getParentFile();
         }
      } else toRead = curFile.getParentFile();
      browser.readDirectory(toRead);
      return false;
   }

}
