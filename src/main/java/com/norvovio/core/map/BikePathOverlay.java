/*
 * Shows bike paths as a tile overlay on a Google map, with each tile read from a per-tile file
 * cache or downloaded on demand. setVisible creates the overlay the first time it is shown and
 * passes the repository's legend to the tile provider, or null when hidden. It also clears the
 * overlay's cached tiles when the city id has changed since the previous call. For each tile, the
 * provider returns NO_TILE if no legend or bike-path city is set or if the tile is out of bounds.
 * Otherwise it tries the cache, then the network.
 */
package com.norvovio.core.map;

import android.content.Context;
import android.net.Uri;
import android.support.v4.util.Pair;

import com.norvovio.core.bp.BikePathsManagerBase;
import com.norvovio.core.bp.BikePathTileCache;
import com.norvovio.core.bp.model.Box;
import com.norvovio.core.bp.model.BikePathLegend;
import com.norvovio.core.cache.FileDownloader;
import com.norvovio.core.cities.CityProvider;
import com.norvovio.core.cities.model.City;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.FileUtils;
import com.norvovio.core.util.Logger;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class BikePathOverlay {

    private final GoogleMap map;
    private final BikePathsManagerBase bikePathRepository;
    private TileOverlay tileOverlay;
    private BikePathTileProvider tileProvider;
    private final int zIndex;
    private String lastCityKey;
    private boolean visible;

    public BikePathOverlay(Context context, CityProvider cityRepository, BikePathsManagerBase bikePathRepository, GoogleMap map, int zIndex) {
        this.bikePathRepository = bikePathRepository;
        this.map = map;
        this.tileProvider = new BikePathTileProvider(context, cityRepository, bikePathRepository.getTileCache());
        this.zIndex = zIndex;
    }

    public void setVisible(boolean visible) {
        // This comparison uses lastCityKey before it is updated at the end of the method, so tiles
        // drawn for a previous city are dropped once the id changes; equalsNullSafe lets either id
        // be null.
        if (tileOverlay != null && !CoreUtils.equalsNullSafe(bikePathRepository.getCityId(), lastCityKey)) {
            tileOverlay.clearTileCache();
        }
        // The overlay is created only on a call that shows it; hiding before that leaves
        // tileOverlay null. Once created, it is reused and only toggled.
        if (tileOverlay == null && visible) {
            tileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider).zIndex(zIndex));
        }

        if (tileOverlay != null) {
            tileOverlay.setVisible(visible);
        }
        // A null legend makes getTile return NO_TILE for every tile, so a hidden overlay does no
        // cache or network work.
        tileProvider.setLegend(visible ? bikePathRepository.getLegend() : null);

        this.visible = visible;
        lastCityKey = bikePathRepository.getCityId();
    }

    private static class BikePathTileProvider implements TileProvider {
        private final Context context;
        private final CityProvider cityRepository;
        private final BikePathTileCache fileCache;
        /**
         * setVisible writes this field and getTile reads it; it is volatile so tile requests made
         * on other threads see the latest legend.
         */
        private volatile BikePathLegend legend;

        public BikePathTileProvider(Context context, CityProvider cityRepository, BikePathTileCache fileCache) {
            this.context = context;
            this.cityRepository = cityRepository;
            this.fileCache = fileCache;
        }

        public void setLegend(BikePathLegend legend) {
            this.legend = legend;
        }

        private boolean isInBounds(int x, int y, int zoom) {
            // The legend is read once into a local, so a concurrent setLegend cannot swap it
            // between the null check and the box lookup.
            BikePathLegend currentLegend = legend;
            if (currentLegend == null) {
                return false;
            }
            // Boxes are keyed by zoom level; a zoom with no box counts as out of bounds.
            Box segment = currentLegend.getSegments().get(zoom);
            return (segment != null) && segment.left <= x && segment.top >=x && segment.right <= y && segment.bottom >=y;
        }

        @Override
        public Tile getTile(int x, int y, int zoom) {
            Tile tile;
            City city = cityRepository.getCurrentCity();
            if (legend == null || city == null || !city.hasBikePaths()) {
                Logger.logWarning("BIKE_OVERLAY", "Returning NO_TILE since city is not setup.");
                tile = NO_TILE;
            } else if (!isInBounds(x, y, zoom)) {
                Logger.logWarning("BIKE_OVERLAY", String.format("Returning NO_TILE since %s is not in city.", describeTile(x, y, zoom)));
                tile = NO_TILE;
            } else {
                // The pair holds the tile image file first and the zero-data marker file second.
                // When the cache gives no pair, null is returned rather than NO_TILE.
                Pair files = fileCache.getTileFiles(x, y, zoom);
                if (files == null) {
                    tile = null;
                } else {
                    File tileFile = (File) files.first;
                    File zeroDataFile = (File) files.second;

                    tile = tileFromCache(x, y, zoom, tileFile, zeroDataFile);
                    if (tile != null) {
                        Logger.logWarning("BIKE_OVERLAY", String.format("Returning tile %s from cache.", describeTile(x, y, zoom)));
                    } else {
                        // Only a cache miss, meaning null from tileFromCache, reaches the network;
                        // an existing marker file has already produced NO_TILE.
                        tile = downloadTile(x, y, zoom, tileFile, zeroDataFile);
                        if (tile != null) {
                            Logger.logWarning("BIKE_OVERLAY", String.format("Returning tile %s from network.", describeTile(x, y, zoom)));
                        } else {
                            // A failed download, reported by downloadTile as null, still ends as
                            // NO_TILE here.
                            tile = NO_TILE;
                        }
                    }
                }
            }
            return tile;
        }

        Tile tileFromCache(int x, int y, int zoom, File tileFile, File zeroDataFile) {
            Tile tile;

            // The marker is checked first: an existing marker means an earlier request got a 404,
            // so the tile is known to be empty without reading tileFile.
            if (zeroDataFile.exists()) {
                tile = NO_TILE;
            } else if (!tileFile.exists()) {
                tile = null;
            } else {
                tile = readTile(tileFile);
            }

            return tile;
        }

        Tile downloadTile(int x, int y, int zoom, File tileFile, File zeroDataFile) {
            Tile tile;

            String bikePathsUrl = cityRepository.getCurrentCity().getBikePathsUrl();
            // The path is zoom/x/y.png, appended to the city's bike paths URL; for example, zoom
            // 14, x 8185, y 5447 gives 14/8185/5447.png.
            String filePath = String.format("%d/%d/%d.png", zoom, x, y);

            Uri.Builder builder = new Uri.Builder();
            builder.encodedPath(bikePathsUrl);
            builder.appendEncodedPath(filePath);
            String url = builder.build().toString();

            File zeroDataFileParent = tileFile.getParentFile();
            if (zeroDataFileParent != null) {
                zeroDataFileParent.mkdirs();
            }

            FileDownloader downloader = new FileDownloader();
            downloader.download(url, tileFile, null, null, null, null, CoreUtils.getUserAgent(context));
            if (downloader.getResponseCode() == 200) {
                tile = readTile(tileFile);
            } else if (downloader.getResponseCode() == 404) {
                try {
                    FileUtils.saveToFile(new ByteArrayInputStream(new byte[0]), zeroDataFile);

                    tile = NO_TILE;
                } catch (IOException e) {
                    Logger.logWarning("BIKE_OVERLAY", String.format("Failed to touch tile %s to file %s.", describeTile(x, y, zoom), zeroDataFile), e);

                    tile = NO_TILE;
                }
            } else {
                // Any other response code writes no marker and returns null.
                Logger.logError("BIKE_OVERLAY", String.format("Failed to download tile from url: %s", url));

                tile = null;
            }

            return tile;
        }


        private Tile readTile(File file) {
            Tile tile;
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            try {
                FileUtils.copyStreamTo(new FileInputStream(file), out, true);
                // Each tile is built as 512 by 512 from the raw file bytes; a read failure gives
                // null.
                tile = new Tile(512, 512, out.toByteArray());
            } catch (IOException e) {
                Logger.logWarning("BIKE_OVERLAY", String.format("Failed to read tile from file %s", file), e);
                tile = null;
            }
            return tile;
        }

        private String describeTile(int x, int y, int zoom) {
            return String.format("{x: %d, y: %d, zoom: %d}", x, y, zoom);
        }
    }
}
