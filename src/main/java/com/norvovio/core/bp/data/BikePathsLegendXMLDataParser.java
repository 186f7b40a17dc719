/*
 * Parses a saved legend XML file into a BikePathLegend using android.sax element listeners. The
 * version element creates the legend. Each type element's id, names and color text fill instance
 * fields, which the type's end listener turns into one BikePathItem before resetting them. Each
 * bound element under bounds adds one Box keyed by its zoom level. A fresh parser instance is used
 * for each file, because those fields carry state between listener calls.
 */
package com.norvovio.core.bp.data;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.norvovio.core.R;
import com.norvovio.core.CoreException;
import com.norvovio.core.bp.model.BikePathItem;
import com.norvovio.core.bp.model.BikePathLegend;
import com.norvovio.core.bp.model.Box;
import com.norvovio.core.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;

import org.xml.sax.Attributes;

public class BikePathsLegendXMLDataParser {
    public static final String TAG = "BIKE_LEGEND_PARSER";

    private static final String ROOT_NODE = "bikePathLegend";
    private static final String VERSION_NODE = "version";
    private static final String TYPE_NODE = "type";
    private static final String ID_NODE = "id";
    private static final String EN_NAME_NODE = "nameEn";
    private static final String FR_NAME_NODE = "nameFr";
    private static final String COLOR_NODE = "color";

    public static final String BOUND_NODE_ZOOM_ATTR = "zoom";
    public static final String BOUND_NODE_MIN_X_ATTR = "min_x";
    public static final String BOUND_NODE_MAX_X_ATTR = "max_x";
    public static final String BOUND_NODE_MIN_Y_ATTR = "min_y";
    public static final String BOUND_NODE_MAX_Y_ATTR = "max_y";

    private static final String BOUNDS_NODE = "bounds";
    private static final String BOUND_NODE = "bound";


    /**
     * Values collected from the children of the current type element; -1 and null stand for a
     * child that was absent.
     */
    private String mFrName;
    private String mEnName;
    private byte mId = -1;
    private int mColor = -1;
    private BikePathLegend mLegend;


    /**
     * Private, so parsing only happens through parseData.
     */
    private BikePathsLegendXMLDataParser() {
    }


    public static BikePathLegend parseData(File legendFile) throws CoreException {
        BikePathsLegendXMLDataParser dataParser = new BikePathsLegendXMLDataParser();
        return dataParser.parse(legendFile);
    }

    /**
     * Expected layout: <bikePathLegend> containing <version>, repeated <type> elements (id,
     * nameEn, nameFr, color) and <bounds> with <bound> elements. version must come before any type
     * or bound element, because their listeners add to mLegend.
     */
    private BikePathLegend parse(File legendFile) throws CoreException {

        //Root node
        RootElement root = new RootElement(ROOT_NODE);

        Element version = root.getChild(VERSION_NODE);
        version.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // Non-numeric text throws NumberFormatException, which the catch below turns into
                // a CoreException.
                int version = Integer.parseInt(body);
                mLegend = new BikePathLegend(version);
            }
        });

        Element bikepathsnode = root.getChild(TYPE_NODE);

        bikepathsnode.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // A type seen before version meets a null mLegend here; the NullPointerException
                // is also reported as a CoreException.
                mLegend.getItems().add(new BikePathItem(mId, mColor, mEnName, mFrName));
                // Reset so that a following type missing a child does not inherit the previous
                // type's values.
                mColor = mId = -1;
                mEnName = mFrName = null;
            }
        });

        Element bikepathid = bikepathsnode.getChild(ID_NODE);

        bikepathid.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // Only the byte range is accepted: an id outside -128..127 fails the whole parse.
                mId = Byte.parseByte(body);
            }
        });

        Element bikepathEnName = bikepathsnode.getChild(EN_NAME_NODE);

        bikepathEnName.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                mEnName = body;
            }
        });

        Element bikepathFrName = bikepathsnode.getChild(FR_NAME_NODE);

        bikepathFrName.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                mFrName = body;
            }
        });

        Element bikepathColor = bikepathsnode.getChild(COLOR_NODE);

        bikepathColor.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                int separatorStartIndex = 0;
                int separatorEndIndex = 0;

                // The text must be four comma-separated floats r,g,b,a in 0..1, each scaled by 255
                // and truncated. Example: "1,0.5,0,1" gives r=255, g=127, b=0 and a=255, packed
                // below as 0xFF7F0000. A missing comma makes indexOf return -1, and the substring
                // call throws.
                separatorEndIndex = body.indexOf(',');
                //Red component
                int rComponentAsByte = (int)(Float.parseFloat(body.substring(separatorStartIndex, separatorEndIndex))*255);

                separatorStartIndex = separatorEndIndex+1;
                separatorEndIndex = body.indexOf(',', separatorStartIndex);
                //Green component
                int gComponentAsByte = (int)(Float.parseFloat(body.substring(separatorStartIndex, separatorEndIndex))*255);

                separatorStartIndex = separatorEndIndex+1;
                separatorEndIndex = body.indexOf(',', separatorStartIndex);
                //Blue component
                int bComponentAsByte = (int)(Float.parseFloat(body.substring(separatorStartIndex, separatorEndIndex))*255);

                separatorStartIndex = separatorEndIndex+1;
                //Alpha component
                int aComponentAsByte = (int) (Float.parseFloat(body.substring(separatorStartIndex, body.length()))*255);


                // Packed as alpha, red, green and blue, from the high byte to the low byte.
                mColor = (aComponentAsByte << 24) | (rComponentAsByte << 16 ) | (gComponentAsByte << 8) | bComponentAsByte;
            }
        });


        Element boundsnode = root.getChild(BOUNDS_NODE);

        Element boundnode = boundsnode.getChild(BOUND_NODE);

        // Only attributes are read, at the element's start. A missing attribute gives null, and
        // Integer.parseInt then fails the parse.
        boundnode.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                String zoom = attributes.getValue(BOUND_NODE_ZOOM_ATTR);
                String minLat = attributes.getValue(BOUND_NODE_MIN_X_ATTR);
                String maxLat = attributes.getValue(BOUND_NODE_MAX_X_ATTR);
                String minLong = attributes.getValue(BOUND_NODE_MIN_Y_ATTR);
                String maxLong = attributes.getValue(BOUND_NODE_MAX_Y_ATTR);

                int zoomLvl = Integer.parseInt(zoom);

                // Mapping passed to Box: min_x to Top, max_x to Right, min_y to Bottom and max_y
                // to Left.
                int Top = Integer.parseInt(minLat);
                int Right = Integer.parseInt(maxLat);
                int Bottom = Integer.parseInt(minLong);
                int Left = Integer.parseInt(maxLong);

                Box segment = new Box(Top, Right, Bottom, Left);

                mLegend.getSegments().put(zoomLvl, segment);

            }
        });

        FileInputStream is = null;
        try {
            is = new FileInputStream(legendFile);
            // Parse the input
            Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (Exception e) {
            // Any failure while reading or inside a listener, whatever its type, is rethrown as a
            // CoreException with the loading error message.
            throw new CoreException(e, R.string.error_loading_bikepaths);

        } finally {
            FileUtils.closeQuietly(is);
        }

        // Null when the file had no version element.
        return mLegend;
    }
}
