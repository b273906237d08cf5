#!/usr/bin/python3
# Stand-in for the phone's USB mass-storage gadget: its LUN directories lun0 and lun1, each with
# the sysfs attributes file, ro and cdrom, served with FUSE at MOUNTPOINT. As in sysfs, a read gives
# the value and a newline, a write sets the value without its trailing newline (so "\n" empties
# it), file only takes a path that exists, and ro cannot change while file holds an image.
# lun0 is a disk, lun1 a CD; with --no-cdrom the LUNs have no cdrom attribute, as on older kernels.
# Runs in the foreground until it is unmounted or killed.
# gadget.py MOUNTPOINT [--no-cdrom]
import errno
import os
import stat
import sys
import time

from fusepy import FUSE, FuseOSError, Operations

LUNS = {'lun0': {'file': '', 'ro': '0', 'cdrom': '0'}, 'lun1': {'file': '', 'ro': '0', 'cdrom': '1'}}


class Gadget(Operations):
    def split(self, path):
        parts = path.strip('/').split('/')
        if parts[0] and parts[0] not in LUNS or len(parts) > 2 or len(parts) == 2 and parts[1] not in LUNS[parts[0]]:
            raise FuseOSError(errno.ENOENT)
        return parts

    def getattr(self, path, fh=None):
        parts = self.split(path)
        now = time.time()
        if len(parts) < 2:
            return dict(st_mode=stat.S_IFDIR | 0o755, st_nlink=2, st_mtime=now, st_atime=now, st_ctime=now)
        size = len(LUNS[parts[0]][parts[1]]) + 1
        return dict(st_mode=stat.S_IFREG | 0o644, st_nlink=1, st_size=size, st_mtime=now, st_atime=now, st_ctime=now)

    def readdir(self, path, fh):
        parts = self.split(path)
        return ['.', '..'] + list(LUNS if not parts[0] else LUNS[parts[0]])

    def open(self, path, flags):
        self.split(path)
        return 0

    def read(self, path, size, offset, fh):
        lun, attr = self.split(path)
        return (LUNS[lun][attr] + '\n').encode()[offset:offset + size]

    def truncate(self, path, length, fh=None):
        self.split(path)

    def write(self, path, data, offset, fh):
        lun, attr = self.split(path)
        value = data.decode().rstrip('\n')
        if attr == 'file' and value and not os.path.exists(value):
            raise FuseOSError(errno.ENOENT)
        if attr == 'ro' and LUNS[lun]['file']:
            raise FuseOSError(errno.EBUSY)
        LUNS[lun][attr] = value
        return len(data)


if __name__ == '__main__':
    if '--no-cdrom' in sys.argv[2:]:
        for attrs in LUNS.values():
            del attrs['cdrom']
    FUSE(Gadget(), sys.argv[1], foreground=True, allow_other=True, direct_io=True, attr_timeout=0, entry_timeout=0)
