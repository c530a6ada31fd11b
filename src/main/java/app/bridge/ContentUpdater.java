package app.bridge;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONObject;

import app.geo.NotificationCenter;

public final class ContentUpdater implements Runnable {
    public final LocalContentManager owner;

    public ContentUpdater(LocalContentManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        LocalContentManager manager = this.owner;
        try {
            // If the file is missing or unparsable, readJsonFile gives null. Nothing is fetched,
            // but the result still posts true.
            JSONObject contentVersion = LocalContentManager.readJsonFile(this.owner, new File(manager.baseDir + "version.json"));
            if (contentVersion != null && contentVersion.length() > 0) {
                Iterator<String> keys = contentVersion.keys();
                while (keys.hasNext()) {
                    String name = keys.next();
                    int currentVersion = contentVersion.optInt(name);
                    JSONObject result = new JSONObject();
                    // The download starts only when the call returns 0 and the response status is
                    // 1.
                    if (BeaconWebApi.getInstance().getOfflineContent(name, currentVersion, result) == 0 && 1 == result.optInt("status")) {
                        int version = result.optInt("version");
                        String url = result.optString("uri");
                        // Any existing <name>.zip under baseDir is overwritten.
                        String dstPath = this.owner.baseDir + "/" + name + ".zip";
                        byte[] buf = new byte[1024];
                        HttpURLConnection urlConn = (HttpURLConnection) new URL(url).openConnection();
                        // Connect and read each give up after TIMEOUT_MS, which is 8000 ms.
                        urlConn.setConnectTimeout(LocalContentManager.TIMEOUT_MS);
                        urlConn.setReadTimeout(LocalContentManager.TIMEOUT_MS);
                        urlConn.setDoInput(true);
                        InputStream in = urlConn.getInputStream();
                        if (in != null) {
                            InputStream bufin = new BufferedInputStream(in, buf.length);
                            FileOutputStream fileOut = new FileOutputStream(new File(dstPath));
                            while (true) {
                                int n = bufin.read(buf);
                                if (-1 == n) {
                                    break;
                                } else {
                                    fileOut.write(buf, 0, n);
                                }
                            }
                            fileOut.flush();
                            fileOut.close();
                            bufin.close();
                        }
                    }
                }
            }
        } catch (Exception e) {
            NotificationCenter.defaultCenter.postNotification(new Boolean(false), "jp.co.belsabex.hubea.lcm.update.result");
            this.owner.executor = null;
            return;
        } catch (Throwable th) {
            NotificationCenter.defaultCenter.postNotification(new Boolean(true), "jp.co.belsabex.hubea.lcm.update.result");
            this.owner.executor = null;
            throw th;
        }
        // Normal completion posts true even when no package was downloaded.
        NotificationCenter.defaultCenter.postNotification(new Boolean(true), "jp.co.belsabex.hubea.lcm.update.result");
        this.owner.executor = null;
    }
}
