/*
 * Checks each content package named in version.json against the web API and installs any newer
 * one. For a package the API reports as updated, the zip at the returned URI is downloaded and
 * unpacked into a directory named after the package. version.json is then rewritten with the new
 * version before the next package is checked. Any failure stops the whole run. Either way, the
 * outcome is posted as a Boolean notification and the owner's executor is cleared.
 */
package app.bridge;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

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
            // A missing or unreadable version.json yields null, which counts as nothing to update
            // and posts a true result.
            JSONObject contentVersion = LocalContentManager.readJsonFile(this.owner, new File(manager.baseDir + "version.json"));
            if (contentVersion != null && contentVersion.length() > 0) {
                Iterator<String> keys = contentVersion.keys();
                while (keys.hasNext()) {
                    String name = keys.next();
                    int currentVersion = contentVersion.optInt(name);
                    JSONObject result = new JSONObject();
                    // Only an API result of 0 with status 1 installs the package; any other answer
                    // skips it. For example, {"ErrorPages":0} plus a reply with status 1 and
                    // version 3 writes files into ErrorPages/ and leaves version.json as
                    // {"ErrorPages":3}.
                    if (BeaconWebApi.getInstance().getOfflineContent(name, currentVersion, result) == 0 && 1 == result.optInt("status")) {
                        int version = result.optInt("version");
                        String url = result.optString("uri");
                        String dstPath = this.owner.baseDir + "/" + name + ".zip";
                        byte[] buf = new byte[1024];
                        HttpURLConnection urlConn = (HttpURLConnection) new URL(url).openConnection();
                        try {
                        // Connect and read each time out after TIMEOUT_MS, which is 8000 ms.
                        urlConn.setConnectTimeout(LocalContentManager.TIMEOUT_MS);
                        urlConn.setReadTimeout(LocalContentManager.TIMEOUT_MS);
                        urlConn.setDoInput(true);
                        InputStream in = urlConn.getInputStream();
                        if (in != null) {
                            try (InputStream bufin = new BufferedInputStream(in, buf.length);
                                 FileOutputStream fileOut = new FileOutputStream(new File(dstPath))) {
                            while (true) {
                                int n = bufin.read(buf);
                                if (-1 == n) {
                                    break;
                                } else {
                                    fileOut.write(buf, 0, n);
                                }
                            }
                            fileOut.flush();
                            }
                            // The package is unpacked into baseDir/<name>/ and its new version
                            // recorded in version.json, so the next check asks from this version.
                            String rootPath = new File(this.owner.baseDir + name).getCanonicalPath() + File.separator;
                            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(dstPath))) {
                            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                                File entryFile = new File(this.owner.baseDir + name, entry.getName());
                                // An entry whose canonical path falls outside the package
                                // directory, such as "../x", aborts the run with an IOException.
                                // Files written before that entry stay in place.
                                if (!(entryFile.getCanonicalPath() + File.separator).startsWith(rootPath)) {
                                    throw new IOException("Invalid zip entry: " + entry.getName());
                                }
                                if (entry.isDirectory()) {
                                    entryFile.mkdirs();
                                    continue;
                                }
                                // File entries create their parent directories too, since a zip
                                // need not list directory entries before the files inside them.
                                entryFile.getParentFile().mkdirs();
                                try (FileOutputStream entryOut = new FileOutputStream(entryFile)) {
                                for (int n = zip.read(buf); n != -1; n = zip.read(buf)) {
                                    entryOut.write(buf, 0, n);
                                }
                                }
                            }
                            }
                            // Because version.json is saved after each package, packages already
                            // installed keep their new versions if a later one fails.
                            contentVersion.put(name, version);
                            try (FileOutputStream versionOut = new FileOutputStream(new File(manager.baseDir + "version.json"))) {
                            versionOut.write(contentVersion.toString().getBytes(StandardCharsets.UTF_8));
                            }
                        }
                        } finally {
                            urlConn.disconnect();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // executor is cleared on every exit path, including errors that are rethrown.
            NotificationCenter.defaultCenter.postNotification(new Boolean(false), "jp.co.belsabex.hubea.lcm.update.result");
            this.owner.executor = null;
            return;
        } catch (Throwable th) {
            NotificationCenter.defaultCenter.postNotification(new Boolean(false), "jp.co.belsabex.hubea.lcm.update.result");
            this.owner.executor = null;
            throw th;
        }
        NotificationCenter.defaultCenter.postNotification(new Boolean(true), "jp.co.belsabex.hubea.lcm.update.result");
        this.owner.executor = null;
    }
}
