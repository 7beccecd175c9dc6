/*
 * Reports storage size for a filesystem path from StatFs block counts times block size: total,
 * available and used space in whole mebibytes, and the block-rounded byte size of a directory
 * tree.
 */
package com.zalnorex.qobuz.utils;

import android.os.Build;
import android.os.StatFs;

import java.io.File;

public class MemoryUsage {

    public static int TotalMemory (String path) {
        final StatFs statFs = new StatFs(path);
        final int TotalBlocks = statFs.getBlockCount();
        final int BlockSize = statFs.getBlockSize();
        // The long cast keeps the product from overflowing int: 1,000,000 blocks of 4096 bytes is
        // 4,096,000,000 bytes, which divides down to 3906 MiB.
        final int Total = (int) (((long) TotalBlocks * BlockSize) / 1048576);

        return Total;
    }

    public static int FreeMemory (String path) {
        final StatFs statFs = new StatFs(path);
        final int FreeBlocks = statFs.getAvailableBlocks();
        final int BlockSize = statFs.getBlockSize();
        final int Free = (int) (((long) FreeBlocks * BlockSize) / 1048576);

        return Free;
    }

    public static int BusyMemory (String path) {
        final StatFs statFs = new StatFs(path);
        final int TotalBlocks = statFs.getBlockCount();
        final int BlockSize = statFs.getBlockSize();
        final int FreeBlocks = statFs.getAvailableBlocks();

        final int Total = (int) (((long) TotalBlocks * BlockSize) / 1048576);
        final int Free = (int) (((long) FreeBlocks * BlockSize) / 1048576);
        // Each figure is floored before subtracting, so the result can differ by one from flooring
        // the used bytes directly.
        final int Busy = Total - Free;

        return Busy;
    }

    public static long getDirectorySize(final File path) {
        final StatFs statFs = new StatFs(path.getAbsolutePath());
        final long blockSize;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = statFs.getBlockSizeLong();
        } else {
            blockSize = statFs.getBlockSize();
        }

        // listFiles is null for a non-directory or unreadable path, which makes the result 0.
        final File[] files  = path.listFiles();

        if(files != null) {
            long size = path.length();

            for (File file : files) {
                if (file.isDirectory()) {
                    size += getDirectorySize(file);
                } else {
                    // A 5000-byte file with 4096-byte blocks counts as 8192 bytes.
                    size += ((file.length() / blockSize) + 1) * blockSize; // allocate full blocks
                }
            }
            return size;
        } else return 0;
    }
}
