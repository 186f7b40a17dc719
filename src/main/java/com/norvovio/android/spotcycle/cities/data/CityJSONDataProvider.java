/*
 * Downloads and parses the JSON file for one city, keyed by city id, and converts the parsed
 * CityDto into a core City.
 */
package com.norvovio.android.spotcycle.cities.data;

import com.norvovio.android.spotcycle.cities.model.CityDto;
import com.norvovio.core.CoreException;
import com.norvovio.core.cities.model.City;
import com.norvovio.core.util.FileUtils;
import com.norvovio.core.util.Logger;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class CityJSONDataProvider extends AbstractJSONDataProvider {

    public CityJSONDataProvider(File filesLocation, String cityId, String dataUrl) {
        // For cityId "London" the final file is London.json, the temporary file is
        // London.tmp.json, and the request goes to dataUrl plus "/London"; no language code is
        // sent.
        super(getFileLocation(filesLocation, cityId), new File(filesLocation, cityId + ".tmp" + ".json"), dataUrl + "/" + cityId, null);
    }

    public City parseCity(File propFile) throws CoreException
    {
        City city = null;
        Gson gson = new Gson();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader( new FileReader(propFile));
            city = gson.fromJson(reader, CityDto.class).toCity();
        } catch(Exception e) {
            Logger.logWarning("Failed to parse contents of city file: " + propFile, e);
            throw new CoreException("ERROR");
        } finally {
            FileUtils.closeQuietly(reader);
        }
        return city;
    }

    /**
     * Static, so callers can find a city's stored file without a provider; the constructor uses it
     * as well, which keeps both paths identical.
     */
    public static File getFileLocation(File filesLocation, String cityId) {
        return new File(filesLocation, cityId + ".json");
    }
}
