/*
 * Keeps a beacon-scanning configuration, its JavaScript sources, a key/value shared area and raw
 * beacon traces, each in a private app directory, behind one lazily created instance. init must
 * run first to bind the Context and resolve the cache, sandbox and trace directories.
 * RSiBeacon_sync then loads config.json from the cache. When that file is missing or unreadable,
 * or a rebuild is asked, it copies config.json, the listed JS files and the shared JSON values out
 * of the asset folder named by path. The region list, JS sources and exec string are read from
 * that parsed config, shared values live one per file behind a type marker, and
 * startEchoBrut/stopEchoBrut decide whether each scan is appended to a JSON trace file named by
 * the key.
 */
package fr.zenrevan.chorus.iBeaconV2;

import android.content.Context;
import android.content.res.AssetManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;

import org.altbeacon.beacon.Beacon;

public class RSiBeaconV2DatasourceDefault implements RSiBeaconV2DatasourceProtocol
{
    /**
     * Set by init; rebuildLocalData uses it to reach the app assets.
     */
    protected Context _ctx;
    private static final RSiBeaconV2Logger  logger = RSiBeaconV2Logger.getInstance();
    private static final String TAG = RSiBeaconV2DatasourceDefault.class.getName();
    /**
     * Created on the first getInstance call; its directory fields stay null until init runs.
     */
    private static RSiBeaconV2DatasourceDefault uniqInstance = null;


    /**
     * Holds the shared-area files, one per key, named key + ".json" in lower case.
     */
    protected File _sandboxDirectory = null;
    /**
     * Holds config.json and the JS files copied from the assets.
     */
    protected File _cacheDir = null;
    /**
     * Holds one trace file per echo-brut key.
     */
    protected File _traceDir = null;
    /**
     * Set true only at the end of a successful RSiBeacon_sync; init and each failing sync set it
     * back to false.
     */
    private boolean _canStart = false;
    /**
     * Recording state: RSiBeacon_traceBrutForRegion writes only while this flag is true and
     * _currentEchoBrutKey is non-null.
     */
    private boolean _isCurrentEchoBrutStarted = false;
    private String _currentEchoBrutKey = null;

    /**
     * Parsed config.json; every config getter returns null while this is null.
     */
    private JsonObject _config;

    /**
     * Returns the shared instance, but callers still need init before any method that touches the
     * directories.
     */
    public static RSiBeaconV2DatasourceDefault getInstance()
    {
        if (uniqInstance == null)
        {
            uniqInstance = new RSiBeaconV2DatasourceDefault();
        }
        return uniqInstance;
    }

    /**
     * Resets the recording state and the start flag, then asks Android for three private
     * directories (mode 0), which getDir creates when absent.
     */
    public void init(Context ctx)
    {
        _ctx = ctx;
        _canStart = false;
        _isCurrentEchoBrutStarted = false;
        _currentEchoBrutKey = null;

        _cacheDir = ctx.getDir("RSiBeaconV2_cache", 0);
        _sandboxDirectory = ctx.getDir("RSiBeaconV2_sandbox", 0);
        _traceDir = ctx.getDir("RSiBeaconV2_trace", 0);
    }

    @Override
    public void RSiBeacon_info(JsonObject map) throws Exception
    {
    }

    @Override
    public void RSiBeacon_sync(String path, boolean rebuild) throws Exception
    {
        File configFile;
        configFile = new File(_cacheDir.getAbsolutePath()+ File.separator + "config.json");

        if (!rebuild)
        {
            FileInputStream configFileInputStream = null;
            JsonReader reader = null;
            try
            {
                // A missing cache is not an error; it turns into a rebuild from the assets.
                if (configFile.exists() == false)
                {
                    rebuild = true;
                }
                else
                {
                    configFileInputStream = new FileInputStream(configFile);
                    reader = new JsonReader(new InputStreamReader(configFileInputStream, "UTF-8"));
                    JsonElement config = new JsonParser().parse(reader);
                    _config = config.getAsJsonObject();
                }
            }
            catch (Exception e)
            {
                logger.w(e, TAG, "RSiBeacon_sync - Error parsing config.json");
                // Clearing _config makes the rebuild block below run even though rebuild is still
                // false.
                _config = null;
            }
            finally
            {
                try
                {
                    if (reader != null) reader.close();
                }
                catch (Exception e) {}
                try
                {
                    if (configFileInputStream != null) configFileInputStream.close();
                }
                catch (Exception e) {}
            }
        }
        // When rebuild was true from the start, the cache read above is skipped and this block
        // always runs, whatever _config held before.
        if ((_config == null) || (rebuild))
        {
            // rebuildLocalData rewrites the cache files and already assigns _config; the re-read
            // below then loads the copy just written to disk.
            if (!rebuildLocalData(path))
            {
                logger.w(TAG, "RSiBeacon_sync - Error rebuild local env");
                _canStart = false;
                return;
            }
            FileInputStream configFileInputStream = null;
            JsonReader reader = null;
            try
            {
                // If the file is not there, _config keeps the value rebuildLocalData assigned.
                if (configFile.exists())
                {
                    configFileInputStream = new FileInputStream(configFile);
                    reader = new JsonReader(new InputStreamReader(configFileInputStream, "UTF-8"));
                    JsonElement config = new JsonParser().parse(reader);
                    _config = config.getAsJsonObject();
                }
            }
            catch (Exception e)
            {
                logger.w(e, TAG, "RSiBeacon_sync - Error parsing config.json");
                _config = null;
            }
            finally
            {
                try
                {
                    if (reader != null) reader.close();
                }
                catch (Exception e) {}
                try
                {
                    if (configFileInputStream != null) configFileInputStream.close();
                }
                catch (Exception e) {}
            }
            if (_config == null)
            {
                logger.w(TAG, "RSiBeacon_sync - Config is not defined");
                _canStart = false;
                return;
            }
        }
        _canStart = true;
    }

    @Override
    public JsonArray RSiBeacon_getRegionList() throws Exception
    {
        if (_config == null) return null;
        if (_config.has("region") == false) return null;
        JsonObject region = _config.getAsJsonObject("region");
        if (region.has("list") == false) return null;
        return region.getAsJsonArray("list");
    }


    private boolean rebuildLocalData(String path)
    {
        AssetManager assetManager = _ctx.getAssets();
        InputStream isConfig = null;
        JsonReader readerConfig = null;
        JsonObject configValue = null;
        JsonParser parser = new JsonParser();


        // path is relative to the assets root, so path "beacons" opens "beacons/config.json".
        String configFileRelativePath = path + "/config.json";
        try
        {
            isConfig = assetManager.open(configFileRelativePath);

            if (isConfig != null)
            {
                readerConfig = new JsonReader(new InputStreamReader(isConfig, "UTF-8"));
            }
            if (readerConfig != null)
            {
                JsonElement config = parser.parse(readerConfig);
                configValue = config.getAsJsonObject();
            }
        }
        catch (Exception e)
        {
            logger.w(e, TAG, "RSiBeacon_sync - Error parsing config.json");
            return false;
        }
        finally
        {
            try
            {
                if (readerConfig != null) readerConfig.close();
            }
            catch (Exception e) {}
            try
            {
                if (isConfig != null) isConfig.close();
            }
            catch (Exception e) {}
        }
        if (configValue == null)
        {
            logger.w(TAG, "RSiBeacon_sync - config is not available");
            return false;
        }

        Gson gson = new GsonBuilder().create();
        File configFile = new File(_cacheDir.getAbsolutePath()+ File.separator + "config.json");
        JsonWriter writerConfig = null;
        try
        {
            logger.d(TAG, "RSiBeacon_sync - write to "+configFile.getAbsolutePath());
            // FileWriter replaces any earlier cached config.json.
            writerConfig = new JsonWriter(new FileWriter(configFile));
            gson.toJson(configValue, writerConfig);
        }
        catch (Exception e)
        {
            logger.w(e, TAG, "RSiBeacon_sync - Error writing config.json");
            return false;
        }
        finally
        {
            try
            {
                if (writerConfig != null) writerConfig.close();
            }
            catch (Exception e) {}
        }

        // Assigned before the loops because they take the "js" and "shared" arrays from it.
        this._config = configValue;

        // Last file handled, reported in the error logs below
        File jsFile = configFile;
        JsonArray jsList = this._config.getAsJsonArray("js");
        // Each entry's "file" is copied byte for byte from path/file to the cache directory under
        // the same name, where RSiBeacon_getJSForPrepareJSContext later reads it.
        for (int jIndex = 0; jIndex < jsList.size(); jIndex++)
        {
            InputStream jsInputStream = null;
            FileOutputStream jsOutputStream = null;
            try
            {
                JsonObject config = jsList.get(jIndex).getAsJsonObject();
                String jsFileName = config.get("file").getAsString();
                jsInputStream = assetManager.open(path + "/" + jsFileName);
                jsFile = new File(_cacheDir.getAbsolutePath()+ File.separator + jsFileName);
                logger.d(TAG, "RSiBeacon_sync - write to "+jsFile.getAbsolutePath());

                jsOutputStream = new FileOutputStream(jsFile);
                byte buf[] = new byte[1024];
                // read returns -1 at end of stream, which stops the loop; a 2500-byte file is
                // copied as 1024, 1024 and 452 bytes.
                for (int len = jsInputStream.read(buf); len > 0; len = jsInputStream.read(buf))
                {
                    jsOutputStream.write(buf, 0, len);
                }
            }
            catch (Exception e)
            {
                logger.w(e, TAG, "RSiBeacon_sync - Error writing " + jsFile.getAbsolutePath());
            }
            finally
            {
                try
                {
                    if (jsInputStream != null) jsInputStream.close();
                }
                catch (Exception e) {}
                try
                {
                    if (jsOutputStream != null) jsOutputStream.close();
                }
                catch (Exception e) {}
            }
        }

        JsonArray sharedList = this._config.getAsJsonArray("shared");
        // Each entry gives key, file and type. Only type "jsonObject" (any case) is parsed and
        // stored through RSiBeacon_sharedAreaWriteValue, so it lands in the sandbox as key +
        // ".json" in lower case; other types are logged and skipped.
        for (int sIndex = 0; sIndex < sharedList.size(); sIndex++)
        {
            InputStream jsInputStream = null;
            JsonReader jsReader = null;
            try
            {
                JsonObject config = sharedList.get(sIndex).getAsJsonObject();
                String sharedKey = config.get("key").getAsString();
                String sharedFileName = config.get("file").getAsString();
                String sharedType = config.get("type").getAsString();

                jsInputStream = assetManager.open(path + "/" + sharedFileName);
                if (sharedType.equalsIgnoreCase("jsonObject"))
                {
                    logger.d(TAG, "RSiBeacon_sync - set Shared Value key=" + sharedKey);
                    jsReader = new JsonReader(new InputStreamReader(jsInputStream, "UTF-8"));
                    JsonElement jsConfig = parser.parse(jsReader);
                    RSiBeacon_sharedAreaWriteValue(sharedKey, jsConfig.getAsJsonObject());
                }
                else
                {
                    logger.w(TAG, "Error setting shared type " + sharedType + " not implemented");
                }
            }
            catch (Exception e)
            {
                logger.w(e, TAG, "RSiBeacon_sync - Error writing " + jsFile.getAbsolutePath());
            }
            finally
            {
                try
                {
                    if (jsReader != null) jsReader.close();
                }
                catch (Exception e) {}
                try
                {
                    if (jsInputStream != null) jsInputStream.close();
                }
                catch (Exception e) {}
            }
        }

        return true;
    }

    @Override
    public boolean RSiBeacon_canStart()
    {
        return _canStart;
    }

    @Override
    public ArrayList<String> RSiBeacon_getJSForPrepareJSContext()
    {
        if (_config == null) return null;
        if (_config.has("js") == false) return null;
        JsonArray jsList = _config.getAsJsonArray("js");
        ArrayList<String> javascriptList = new ArrayList<String>();
        for (int fileIndex = 0; fileIndex < jsList.size(); fileIndex++)
        {
            File jsFile = null;
            FileInputStream jsInputStream = null;
            JsonObject jsInfo = jsList.get(fileIndex).getAsJsonObject();
            if (jsInfo != null)
            {
                if (jsInfo.has("file"))
                {
                    String fileName = jsInfo.get("file").getAsString();
                    try
                    {
                        jsFile = new File(_cacheDir.getAbsolutePath()+ File.separator + fileName);
                        if (jsFile.exists() == false)
                        {
                            logger.w(TAG, "File "+jsFile.getAbsolutePath() + "' does not exist");
                            continue;
                        }
                        jsInputStream = new FileInputStream(jsFile);
                        byte[] bytes = new byte[jsInputStream.available()];
                        jsInputStream.read(bytes);
                        String javascriptCode = new String(bytes, "UTF-8");
                        if ((javascriptCode != null) && (javascriptCode.length() > 0))
                        {
                            javascriptList.add(javascriptCode);
                        }
                    }
                    catch (Exception e)
                    {
                        logger.w(e, TAG, "Error reading js " + fileName);
                    }
                    finally
                    {
                        try
                        {
                            if (jsInputStream != null) jsInputStream.close();
                        }
                        catch (Exception e) {}
                    }
                }
            }
        }
        return javascriptList;
    }


    @Override
    public String RSiBeacon_getJSRun()
    {
        if (_config == null) return null;
        if (_config.has("exec") == false) return null;
        return _config.get("exec").getAsString();
    }



    @Override
    public Object RSiBeacon_sharedAreaReadValue(String sharedKey) throws Exception
    {
        if (sharedKey == null)
        {
            return null;
        }
        return RSiBeacon_sharedAreaReadValue(sharedKey + ".json", _sandboxDirectory);
    }

    @Override
    public boolean RSiBeacon_sharedAreaWriteValue(String sharedKey, Object sharedValue) throws Exception
    {
        if (sharedKey == null)
        {
            return false;
        }
        return RSiBeacon_sharedAreaWriteValue(sharedKey + ".json", sharedValue, _sandboxDirectory);
    }

    /**
     * synchronized on the instance, so it cannot overlap a shared-area read on the same object.
     * The file name is lowercased, so keys that differ only in case share one file. A null value
     * deletes the file and returns true. Any exception, an unsupported type included, is logged
     * and yields false.
     */
    protected synchronized boolean RSiBeacon_sharedAreaWriteValue(String fileName, Object sharedValue, File parentLocalDirectory) throws Exception
    {
        if (fileName == null)
        {
            return false;
        }
        if (parentLocalDirectory == null)
        {
            return false;
        }
        ObjectOutputStream out = null;

        try
        {
            File sharedValueFile = new File(parentLocalDirectory.getAbsolutePath()+ File.separator + fileName.toLowerCase());
            if (sharedValue == null)
            {
                // The result of delete is ignored; the method returns true even when no file
                // existed.
                sharedValueFile.delete();
            }
            else
            {
                out = new ObjectOutputStream(new FileOutputStream(sharedValueFile));
                // Type marker: 1 = JSON text, 2 = serialized String/Number/Boolean
                if ((sharedValue instanceof JsonArray) || (sharedValue instanceof JsonObject))
                {
                    out.writeInt(1);
                    // Gson trees are stored as their JSON text and parsed back into a tree on
                    // read.
                    out.writeObject(sharedValue.toString());
                }
                else if ((sharedValue instanceof String) || (sharedValue instanceof Number) || (sharedValue instanceof Boolean))
                {
                    out.writeInt(2);
                    out.writeObject(sharedValue);
                }
                else
                {
                    // Caught just below, so the caller gets false rather than this exception.
                    throw new Exception("Invalid type for sharedArea " + sharedValue.getClass().getName());
                }
                out.flush();
            }
            return true;
        }
        catch (Exception e)
        {
            logger.w(e, TAG, "Write Error");
        }
        finally
        {
            try
            {
                if (out != null) out.close();
            }
            catch (Exception e) {}
        }


        return false;
    }

    /**
     * Gives a JsonElement for marker 1 and the deserialized object for marker 2. A missing file,
     * an unknown marker or any read error (which is logged) gives null.
     */
    protected synchronized Object RSiBeacon_sharedAreaReadValue(String fileName, File parentLocalDirectory) throws Exception
    {
        if (fileName == null)
        {
            return null;
        }
        if (parentLocalDirectory == null)
        {
            return null;
        }

        ObjectInputStream in = null;
        try
        {
            File sharedValueFile = new File(parentLocalDirectory.getAbsolutePath()+ File.separator + fileName.toLowerCase());
            if (sharedValueFile.exists() == false)
            {
                return null;
            }
            in = new ObjectInputStream(new FileInputStream(sharedValueFile));
            int sharedValueType = in.readInt();
            if (sharedValueType == 1)
            {
                String json = (String)in.readObject();
                // The result is typed JsonElement, so a stored JsonObject comes back as a
                // JsonElement that the caller must convert.
                JsonElement output = new JsonParser().parse(json);
                return output;
            }
            else if (sharedValueType == 2)
            {
                Object value = in.readObject();
                return value;
            }
            else throw new Exception("Invalid type "+sharedValueType+" for sharedArea");
        }
        catch (Exception e)
        {
            logger.w(e, TAG, "Read Error");
        }
        finally
        {
            try
            {
                if (in != null) in.close();
            }
            catch (Exception e) {}
        }
        return null;
    }


    @Override
    public void RSiBeacon_traceBrutForRegion(String currentRegionName, Collection<Beacon> beaconsCollection) throws Exception
    {

        if ((_isCurrentEchoBrutStarted) && (_currentEchoBrutKey != null))
        {
            try
            {
                JsonParser parser = new JsonParser();

                File traceFile = new File(_traceDir.getAbsolutePath() + File.separator + _currentEchoBrutKey);
                JsonArray traceList = null;
                InputStream is = null;
                JsonReader reader = null;
                JsonWriter writer = null;
                JsonArray beaconsList = null;
                JsonObject beaconItem = null;
                if (traceFile.exists())
                {
                    try
                    {
                        is = new FileInputStream(traceFile);
                        reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
                        traceList = parser.parse(reader).getAsJsonArray();
                    }
                    catch (Exception e)
                    {
                        logger.w(TAG, "RSiBeacon_traceBrutForRegion - Error reading '" + _currentEchoBrutKey + "'", e);
                    }
                    finally
                    {
                        try
                        {
                            if (reader != null) reader.close();
                        }
                        catch (Exception e) {}
                        try
                        {
                            if (is != null) is.close();
                        }
                        catch (Exception e) {}
                    }
                }
                if (traceList == null)
                {
                    traceList = new JsonArray();
                }
                // Dividing by 1L leaves the value unchanged: milliseconds since the epoch.
                Long timestamp = System.currentTimeMillis() / 1L;
                traceList.add(timestamp);
                traceList.add(currentRegionName);
                if (beaconsCollection == null)
                {
                    // A null collection still adds an empty array, so every record keeps three
                    // elements.
                    traceList.add(new JsonArray());
                }
                else
                {
                    beaconsList = new JsonArray();
                    for (Beacon currentBeacon : beaconsCollection)
                    {
                        if (currentBeacon == null)
                        {
                            continue;
                        }
                        else
                        {
                            beaconItem = new JsonObject();
                            // reg is id1 as text, ma and mi are id2 and id3 as ints, then rssi, tx
                            // power and the library's computed distance.
                            beaconItem.addProperty("reg", currentBeacon.getId1().toString());
                            beaconItem.addProperty("ma", currentBeacon.getId2().toInt());
                            beaconItem.addProperty("mi", currentBeacon.getId3().toInt());
                            beaconItem.addProperty("rssi", currentBeacon.getRssi());
                            beaconItem.addProperty("tx", currentBeacon.getTxPower());
                            beaconItem.addProperty("dist", currentBeacon.getDistance());
                            beaconsList.add(beaconItem);
                        }
                    }
                    traceList.add(beaconsList);
                }
                try
                {
                    Gson gson = new GsonBuilder().create();
                    writer = new JsonWriter(new FileWriter(traceFile));
                    gson.toJson(traceList, writer);

                }
                finally
                {
                    try
                    {
                        if (writer != null) writer.close();
                    }
                    catch (Exception e) {}
                }
            }
            catch (Exception e)
            {
                logger.w(TAG, "RSiBeacon_traceBrutForRegion error", e);
            }
        }
    }


    /**
     * Later trace calls append to the file for this key; content already in that file is kept
     * unless resetEchoBrut deletes it.
     */
    public void startEchoBrut(String key) throws Exception
    {
        _isCurrentEchoBrutStarted = true;
        _currentEchoBrutKey = key;
    }

    /**
     * Clears the key as well as the flag, so traces stop even if the flag alone were set again.
     */
    public void stopEchoBrut() throws Exception
    {
        _isCurrentEchoBrutStarted = false;
        _currentEchoBrutKey = null;
    }

    /**
     * Deletes the trace file for the key whether or not it is being recorded; if it is, the next
     * trace call starts a new array.
     */
    public void resetEchoBrut(String key) throws Exception
    {
        File traceFile = new File(_traceDir.getAbsolutePath() + File.separator + key);
        try
        {
            if (traceFile.exists())
            {
                traceFile.delete();
            }
        }
        catch (Exception e)
        {
            logger.w(TAG, "resetEchoBrut error : %@", e);
        }

    }

    public boolean isEchoBrutStarted() throws Exception
    {

        return _isCurrentEchoBrutStarted;
    }


    /**
     * Returns the raw bytes of the trace file, the JSON array text written by
     * RSiBeacon_traceBrutForRegion. The buffer is sized to the file length, and an exception is
     * thrown when the file does not exist.
     */
    public byte[] getEchoBrut(String echoBrutKey) throws Exception
    {
        File traceFile = new File(_traceDir.getAbsolutePath() + File.separator + echoBrutKey);
        byte[] traceBuffer;
        BufferedInputStream buf = null;

        try
        {
            if (traceFile.exists())
            {
                traceBuffer = new byte[(int) traceFile.length()];
                buf = new BufferedInputStream(new FileInputStream(traceFile));
                buf.read(traceBuffer, 0, traceBuffer.length);
                buf.close();
                return traceBuffer;
            }
            else
            {
                throw new Exception("Trace '" + echoBrutKey + "' does not exits");
            }
        }
        catch (Exception e)
        {
            // Rethrown so the caller sees both missing-file and read failures; the finally block
            // still closes the stream.
            throw e;
        }
        finally
        {
            try
            {
                if (buf != null) buf.close();
            }
            catch (Exception e) {}
        }
    }

}
