/*
 * Maps tile coordinates to per-legend files under a bike-path folder, in either app-specific
 * external storage or internal storage, and prunes stale data on disk. setLegend and each
 * getTileFiles call delete every subfolder whose name differs from the current "v<id>" folder.
 * getTileFiles also chooses the storage from the external mount state, records that choice in
 * PrefsStore, and moves or cleans files when the choice changes. No tile paths are produced until
 * a legend has been set. Both public methods are synchronized because they share the legend, the
 * storage choice and the cleanup flag.
 */
package com.norvovio.core.bp;

import android.content.Context;
import android.os.Environment;
import android.support.v4.util.Pair;

import com.norvovio.core.bp.model.BikePathLegend;
import com.norvovio.core.util.FileUtils;
import com.norvovio.core.util.Logger;
import com.norvovio.core.util.PrefsStore;

import java.io.File;
import java.io.IOException;

public class BikePathTileCache {
    private final Context context;
    private BikePathLegend legend;
    /**
     * Restored from PrefsStore at construction, so the first comparison in getTileFiles also
     * covers the storage chosen before a restart.
     */
    private StorageType storageType;
    /**
     * Set after the first cleanStorage pass in updateStorage, so that pass runs once per instance
     * even when the storage never changes.
     */
    private boolean initialCleanupDone = false;


    BikePathTileCache(Context context) {
        this.context = context;
        storageType = PrefsStore.getBpLastStorage();
    }

    /**
     * The null check matters: without a legend getStorageDir returns null, and deleteOtherVersions
     * would dereference it.
     */
    public synchronized void setLegend(BikePathLegend legend) {
        this.legend = legend;

        if (this.legend != null) {
            deleteOtherVersions(getStorageDir(StorageType.INTERNAL));
            deleteOtherVersions(getStorageDir(StorageType.EXTERNAL));
        }
    }

    public synchronized Pair<File, File> getTileFiles(int x, int y, int zoom) {
        Pair<File, File> ret;
        if (legend == null) {
            // XXX: Log? Don't create? No legend?
            ret = null;
        } else {
            // External storage wins whenever it is mounted; otherwise internal storage is used.
            // This is re-evaluated on every call.
            StorageType newStorage = isExternalStorageMounted() ? StorageType.EXTERNAL : StorageType.INTERNAL;
            File baseFolder = getStorageDir(newStorage);

            // Argument order: updateStorage's first parameter receives the storage chosen now, and
            // its second receives the previously recorded one.
            updateStorage(newStorage, storageType);
            storageType = newStorage;
            PrefsStore.setBpLastStorage(storageType);
            // Reads the stored value back; the result is not used
            PrefsStore.getBpLastStorage();

            // Example: legend id 3, zoom 15, x 100 and y 200 give "v3/15/100/200.png" plus
            // "v3/15/100/200.404", both relative to bikepaths/<legend title> in the chosen root.
            String tileFileName = String.format("%s/%d/%d/%d.png", getVersionFolderName(), zoom, x, y);
            String cacheFileName = String.format("%s/%d/%d/%d.404", getVersionFolderName(), zoom, x, y);
            ret = new Pair<>(new File(baseFolder, tileFileName), new File(baseFolder, cacheFileName));
        }
        return ret;
    }

    /**
     * The root is "bikepaths" under either the external Pictures files directory or the internal
     * files directory, with one subfolder per legend title; the result is null when no legend is
     * set.
     */
    private File getStorageDir(StorageType storageType) {
        File ret;
        if (legend == null) {
            ret = null;
        } else {
            File rootFolder = StorageType.EXTERNAL.equals(storageType) ?
                    new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "bikepaths") :
                    new File(context.getFilesDir(), "bikepaths");
            ret = new File(rootFolder, legend.getTitle());
        }
        return ret;
    }

    /**
     * Yields "v3" for legend id 3, and "v0" when no legend is set.
     */
    private String getVersionFolderName() {
        return "v" + (legend == null ? 0 : legend.getId());
    }

    private boolean isExternalStorageMounted() {
        return android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
    }

    /**
     * Here current is the storage just chosen and newStorage is the previously recorded one. The
     * first call always runs one cleanStorage pass. A move from internal to external storage also
     * moves the internal tiles across before cleaning.
     */
    private void updateStorage(StorageType current, StorageType newStorage) {
        if (!initialCleanupDone) {
            cleanStorage(current, newStorage);
            initialCleanupDone = true;
        }
        if (StorageType.INTERNAL.equals(newStorage) && StorageType.EXTERNAL.equals(current)) {
            // Switching from internal to external storage, can move internal files to external storage
            moveInternalTilesToExternal();
        }

        // On the first call this can run a second cleanStorage pass when the storage has also
        // changed.
        if (!current.equals(newStorage)) {
            cleanStorage(current, newStorage);
        }
    }

    /**
     * With equal arguments nothing is deleted; a warning is only logged. When the storage now in
     * use is internal, only old internal versions are pruned; when it is external, both roots are
     * pruned.
     */
    private void cleanStorage(StorageType current, StorageType newStorage) {
        if (current.equals(newStorage)) {
            // Storage unchanged, only logged
            Logger.logWarning("BIKE_TILE_FILE_PROVIDER",
                    String.format("no switch, just cleaning the current %s storage: %s", current, getStorageDir(current).getAbsoluteFile()));
        } else {
            if (StorageType.INTERNAL.equals(current)) {
                // Switching from external to internal storage, can just clean internal storage
                File internalFolder = getStorageDir(current);
                Logger.logWarning("BIKE_TILE_FILE_PROVIDER",
                        String.format("switch from external to internal, can just clean %s: %s", current, internalFolder.getAbsoluteFile()));
                deleteOtherVersions(internalFolder);
            } else if (StorageType.EXTERNAL.equals(current)) {
                // Switching from internal to external storage, can clean both storages
                File currentFolder = getStorageDir(current);
                File newFolder = getStorageDir(newStorage);
                Logger.logWarning("BIKE_TILE_FILE_PROVIDER",
                        String.format("switch from internal to external, can clean both %s and %s: %s=%s %s=%s",
                                current, newStorage, current, currentFolder, newStorage, newFolder));
                deleteOtherVersions(currentFolder);
                deleteOtherVersions(newFolder);
            }
        }
    }

    private void moveInternalTilesToExternal() {
        File internalFolder = getStorageDir(StorageType.INTERNAL);
        File externalFolder = getStorageDir(StorageType.EXTERNAL);
        Logger.logWarning("BIKE_TILE_FILE_PROVIDER",
                String.format("switch from internal to external, can move internal files to external storage: internal=%s external=%s",
                        internalFolder, externalFolder));
        try {
            // A failed move is logged and otherwise ignored, and getTileFiles still returns
            // external paths.
            FileUtils.moveContents(internalFolder, externalFolder);
        } catch (IOException e) {
            // Failed to move; ignore
            Logger.logWarning("BIKE_TILE_FILE_PROVIDER", "Failed to move tiles from internal storage to external storage.", e);
        }
    }

    /**
     * listFiles returns null when the folder does not exist or cannot be listed, so a root that
     * was never created is skipped. Only directories other than the current version folder are
     * deleted; plain files in the root stay.
     */
    private void deleteOtherVersions(File rootFolder) {
        File[] subfolders = rootFolder.listFiles();
        if (subfolders != null) {
            for (File child : subfolders) {
                if (!child.getName().equals(getVersionFolderName()) && child.isDirectory()) {
                    FileUtils.deleteRecursive(child);
                }
            }
        }
    }
}
