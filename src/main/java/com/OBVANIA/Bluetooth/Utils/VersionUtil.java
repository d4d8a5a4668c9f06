package com.OBVANIA.Bluetooth.Utils;

import android.os.Handler;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The update server's version file, http://updates.example/Sensor/Temperature/Android/version.xml (UTF-8):
 * <pre>
 * &lt;versions&gt;
 *   &lt;version&gt;1.0&lt;/version&gt;  app versionName
 *   &lt;version&gt;16&lt;/version&gt;   firmware BT04
 *   &lt;version&gt;24&lt;/version&gt;   firmware BT05
 *   &lt;version&gt;&lt;/version&gt;     firmware BT04B (empty: none)
 *   &lt;version&gt;&lt;/version&gt;     firmware BT05B
 * &lt;/versions&gt;
 * </pre>
 * Each version element, in file order, becomes one NetVersion.
 */
public class VersionUtil {
    private static final String URL = "http://updates.example/Sensor/Temperature/Android/version.xml";
    private Handler handler;

    public VersionUtil(Handler handler) {
        this.handler = handler;
    }

    /** Fetches and parses the version file in the background, then posts what=8193 with List&lt;NetVersion&gt;; posts nothing on failure. */
    public void getXml() {
        // Network access runs off the main thread; the result comes back through the handler.
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(URL).openConnection();
                    // Connect and read each give up after 8 s, which counts as a failure.
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);
                    InputStream in = conn.getInputStream();
                    List<NetVersion> list = new ArrayList<NetVersion>();
                    try {
                        XmlPullParser parser = Xml.newPullParser();
                        parser.setInput(in, "UTF-8");
                        // Every element named version, at any depth, is taken in document order.
                        for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                            if (e == XmlPullParser.START_TAG && parser.getName().equals("version")) {
                                NetVersion v = new NetVersion();
                                // An empty element gives an ID of "", which means no firmware.
                                v.ID = parser.nextText().trim();
                                list.add(v);
                            }
                        }
                    } finally {
                        in.close();
                    }
                    // Delivered on the handler's thread, and only after the whole file parsed.
                    handler.obtainMessage(8193, list).sendToTarget();
                } catch (Exception ex) {
                }
            }
        }).start();
    }

    public static class NetVersion {
        public String ID;
    }
}
