/*
 * Loads a sensor description table from the sensormap.xml asset on AsyncTask's thread pool, and
 * later turns it into per-channel records for discovered devices. The pull parser walks each
 * GDXMap element. Device sets the current device ID and typical delta. Channels adds one
 * MappedSensor per Sensor to the static sSensorMap under "<deviceID>;<channel>". Units records
 * unit symbols per device, and a final pass copies them into each sensor. Parsing and SetupDevice
 * both take the SensorFactory class lock, so a SetupDevice call made during a parse waits for it
 * to end. Parse state passes between elements through instance fields, so the order of elements in
 * the file matters.
 */
package com.bratelix.android.sciencejournal;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class SensorFactory extends AsyncTask<InputStream,Void,Void> {
    /**
     * Static and shared, so each parse writes into the same map. An entry with the same key is
     * replaced, and all other entries stay.
     */
    static Map<String, MappedSensor> sSensorMap = new LinkedHashMap<>();
    /**
     * Maps a unit id joined to a device ID by ";" to that unit's symbol.
     */
    Map<String,String> mSensorCodeMap = new LinkedHashMap<>();
    static int counter = 1;
    private boolean parsed = false;
    private static SensorFactory sSingleton;

    /**
     * TextUtils.equals treats two nulls as equal, and getName() is null for text events, so
     * comparing tag names here never throws.
     */
    private boolean eq(String s1,String s2) {
        return TextUtils.equals(s1,s2);
    }

    private void Log(Object ob) {
    }

    public static void initialize(Context context) {
        // Each call makes a new instance because an AsyncTask can be executed only once. The parse
        // runs in the background, and this method returns at once.
        sSingleton = new SensorFactory();
        sSingleton.parse(context);
    }
    private void parse(Context context) {
        if (!parsed) {
            try {
                // If the asset cannot be opened, the exception is printed and nothing is parsed.
                InputStream in = context.getAssets().open("sensormap.xml");
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One channel entry from the map file. As an inner class, each instance keeps a reference to
     * the SensorFactory that parsed it.
     */
    public class MappedSensor {
        @Override
        public String toString() {
            return "MappedSensor{" +
                    "channelNum=" + channelNum +
                    ", name='" + name + '\'' +
                    ", typicalDelta=" + typicalDelta +
                    ", units='" + units + '\'' +
                    '}';
        }

        public void setChannelNum(int channelNum) {
            this.channelNum = channelNum;
        }

        public int getChannelNum() {
            return channelNum;
        }

        public void setName(String name) {
            Log("sensor "+name);
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setUnitsCode(String unitsCode) {
            this.unitsCode = unitsCode;
        }

        public String getUnitsCode() {
            return unitsCode;
        }

        public void setSensorID(String sensorID) {
            this.sensorID = sensorID;
        }

        public String getSensorID() {
            return sensorID;
        }

        public void setTypicalDelta(double typicalDelta) {
            this.typicalDelta = typicalDelta;
        }

        public double getTypicalDelta() {
            return typicalDelta;
        }

        public void setUnits(String units) {
            this.units = units;
        }

        public String getUnits() {
            return units;
        }

        private int channelNum;
        private String name;
        private String units;
        private String unitsCode;
        private String sensorID;

        public void setDeviceID(String deviceId) {
            this.deviceID = deviceId;
        }

        public String getDeviceID() {
            return deviceID;
        }

        private String deviceID;

        private double typicalDelta;
    }

    /**
     * Adds a record for each mapped channel whose device-ID prefix (the text before ';') starts
     * the device name. For example, a key "GDX-X;1" matches a device named "GDX-X 0001". It waits
     * for a parse that is filling the map.
     */
    public static synchronized void SetupDevice(DiscoverableDevice dev, SensorConnManager mgr) {
        // The device name must be non-null, since startsWith is called on it.
        String name = dev.getName();

        for (String key: sSensorMap.keySet()) {
            String [] parts = TextUtils.split(key,";");
            if (parts.length > 0) {
                if (name.startsWith(parts[0])) {
                    MappedSensor sensor = sSensorMap.get(key);
                    // The constructor builds a sensor id while mName is still null, so setSensorId
                    // below replaces it with one that carries the mapped name.
                    SensorMapRecord rec = new SensorMapRecord(dev,mgr,sensor.getChannelNum());
                    rec.mTypicalDelta = sensor.getTypicalDelta();
                    rec.mName = sensor.getName();
                    rec.mUnits = sensor.getUnits();
                    rec.setSensorId(new RemoteSensorId(sensor.getName(), dev.getAddress(), sensor.getChannelNum()));
                    dev.addChannel(sensor.getChannelNum(),rec);
                }
            }

        }
    }

    @Override
    protected Void doInBackground(InputStream... inputStreams) {
        // The class lock is the same monitor that the static synchronized SetupDevice uses.
        synchronized (SensorFactory.class) {
            parse(inputStreams[0],sSensorMap);
        }
        return null;
    }

    /**
     * Typical delta of the most recent Device element. Each sensor parsed after it copies this
     * value, and a Device without a Delta keeps the previous value.
     */
    private double mCurrentTypicalDelta;
    /**
     * Set first from GDXMap's first attribute, then from each Device ID. Sensors and units take
     * whichever value is current when they are parsed.
     */
    String mCurrentDevice = null;

    /**
     * Hands each GDXMap tag to parseGdxMap and stops at END_DOCUMENT. On an XML or I/O error, the
     * stack trace is printed and the units pass below still runs over whatever sensors were
     * already stored.
     */
    private void parse(InputStream in, Map<String,MappedSensor> map) {
        XmlPullParser parser=Xml.newPullParser();
        try {
            parser.setInput(in, null);
            while (true) {
                parser.next();
                String name = parser.getName();
                if (eq("GDXMap",name)) {
                    Log("parsing GDXMap");
                    parseGdxMap(parser);
                }
                if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
            in.close();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        for (String key : sSensorMap.keySet()) {
            MappedSensor sensor = sSensorMap.get(key);
            // Looks up the unit with the sensor's BaseUnit code and its device ID; for example,
            // code "u1" on device "D" reads key "u1;D". A unit not recorded for that device sets
            // units to null.
            sensor.setUnits(mSensorCodeMap.get(sensor.getUnitsCode()+";"+sensor.getDeviceID()));
            Log("key "+key+" maps to sensor "+sensor);
        }


    }

    /**
     * Each child is dispatched by tag name. Every helper returns positioned on its own end tag, so
     * the next call to next() moves past it. The loop ends at the GDXMap end tag.
     */
    private void parseGdxMap(XmlPullParser parser) throws IOException, XmlPullParserException {
        mCurrentDevice = parser.getAttributeValue(0);
        while (true) {
            parser.next();
            String tag = parser.getName();
            if (eq("Device",tag)) {
                parseDevice(parser);
            }
            else if (eq("Channels",tag)) {
                parseChannels(parser);
            }
            else if (eq("Units",tag)) {
                parseUnits(parser);
            }
            else if (eq("Conversions",tag)) {
                parseConversions(parser);
            }
            else if (eq("SensorGroups",tag)) {
                parseGroups(parser);
            }
            Log("\n\n");
            if (eq(parser.getName(),"GDXMap")) {
                return;
            }
        }

    }

    /**
     * Skips to the next tag named Conversions. That tag is its end tag, unless the element nests
     * another element of the same name.
     */
    private void parseConversions(XmlPullParser parser) throws IOException, XmlPullParserException {
        while (true) {
            parser.next();
            if (eq(parser.getName(),"Conversions")) {
                return;
            }
        }
    }

    /**
     * Skipped the same way as Conversions, up to the SensorGroups end tag.
     */
    private void parseGroups(XmlPullParser parser) throws IOException, XmlPullParserException {
        while (true) {
            parser.next();
            if (eq(parser.getName(),"SensorGroups")) {
                return;
            }
        }
    }

    private void parseUnits(XmlPullParser parser) throws IOException, XmlPullParserException {
        while (true) {
            parser.next();
            if (eq(parser.getName(),"Unit")) {
               parseUnit(parser);
            }
            if (eq(parser.getName(),"Units")) {
                return;
            }
        }
    }

    /**
     * Entered on a Unit start tag. The first attribute is the unit id, and the first _Symbol text
     * after it is the symbol. nextText leaves the parser on the _Symbol end tag, and the scan
     * continues from there to the Unit end tag.
     */
    private void parseUnit(XmlPullParser parser) throws IOException, XmlPullParserException {
        String id = parser.getAttributeValue(0);
        String symbol = "";
        while (true) {
            if (eq(parser.getName(), "_Symbol")) {
                symbol = parser.nextText();
                break;
            }
            parser.next();
        }

        mSensorCodeMap.put(id+";"+mCurrentDevice,symbol);
        while (true) {
            if (eq(parser.getName(),"Unit")) {
                return;
            }
            parser.next();
        }
    }


    private void parseChannels(XmlPullParser parser) throws IOException, XmlPullParserException {
        while (true) {
            parser.next();
            if (eq("Sensor",parser.getName())) {
                parseSensor(parser);
            }
            if (eq(parser.getName(),"Channels")) {
                return;
            }
        }
    }

    /**
     * Entered on a Sensor start tag. A missing Channel attribute leaves channel 0, and a
     * non-numeric one throws NumberFormatException, which parse does not catch. The entry is
     * stored before its name and unit code are read. A repeated device ID and channel pair
     * replaces the earlier entry.
     */
    private void parseSensor(XmlPullParser parser) throws IOException, XmlPullParserException {
        int attrCount = parser.getAttributeCount();
        MappedSensor mapped = new MappedSensor();
        mapped.setDeviceID(mCurrentDevice);
        mapped.setTypicalDelta(mCurrentTypicalDelta);
        for (int i = 0; i < attrCount; i++) {
            if (eq("Channel",parser.getAttributeName(i))) {
                mapped.setChannelNum(Integer.parseInt(parser.getAttributeValue(i)));
            }
            else if (eq("ID",parser.getAttributeName(i))) {
                mapped.setSensorID(parser.getAttributeValue(i));
            }
        }
        sSensorMap.put(mCurrentDevice+";"+mapped.getChannelNum(), mapped);
        // Reads the first _Name, then the first BaseUnit after it, then scans to the Sensor end
        // tag.
        while (true) {
            if (eq(parser.getName(),"_Name")) {
                mapped.setName(parser.nextText());
                break;
            }
            parser.next();
        }

        while (true) {
            if (eq(parser.getName(),"BaseUnit")) {
               mapped.setUnitsCode(parser.nextText());
                break;
            }
            parser.next();
        }

        while (true) {
            if (eq(parser.getName(),"Sensor")) {
                break;
            }
            parser.next();
        }

    }


    /**
     * Reads ID by attribute name, unlike GDXMap's first attribute. Returns on the Device end tag.
     */
    private void parseDevice(XmlPullParser parser) throws IOException, XmlPullParserException {
        mCurrentDevice = parser.getAttributeValue(null,"ID");

        while (true) {
            if (eq(parser.getName(),"DataCollection")) {
                break;
            }
            parser.next();
        }

        // Each Delta start tag's Typical value replaces the current delta, so the last one inside
        // DataCollection wins. On Delta end tags getAttributeCount() returns -1, so the inner loop
        // does not run.
        while (true) {
            parser.next();
            if (eq(parser.getName(),"Delta")) {
                int count = parser.getAttributeCount();
                for (int i = 0; i < count; i++) {
                    if (eq("Typical",parser.getAttributeName(i))) {
                        mCurrentTypicalDelta = Double.parseDouble(parser.getAttributeValue(i));
                        break;
                    }
                }
            }
            if (eq(parser.getName(),"DataCollection")) {
                break;
            }
        }

        while (true) {
            if (eq(parser.getName(),"Device")) {
                break;
            }
            parser.next();
        }
    }
}
