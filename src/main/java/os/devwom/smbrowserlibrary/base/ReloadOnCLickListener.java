/*
 * Click handler for an SMBFilerootException that reloads the given file browser and returns false.
 */
package os.devwom.smbrowserlibrary.base;

import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;

/**
 * A simple listener to reload.
 * 
 */
final class ReloadOnCLickListener implements SMBFilerootException.onClickListener {
    @Override
    public boolean onClick(FileBrowserExecutor browser) {
        browser.reload();
        return false;
    }
}
