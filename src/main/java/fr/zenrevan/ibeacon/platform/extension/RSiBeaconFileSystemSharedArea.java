/*
 * Stores shared-area values as one file per id in a private app directory. sharedAreaUpdate
 * spreads a JSON object into one write per member, named member plus ".json". The public read and
 * write append the same suffix and hand off to synchronized helpers. These lowercase the name,
 * resolve it inside the directory, and store a type tag followed by either JSON text or a
 * serialized object. Reading uses the tag to choose how to rebuild the value. Failures are logged
 * and returned as false or null.
 */
package fr.zenrevan.ibeacon.platform.extension;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonParser;

import fr.zenrevan.ibeacon.platform.interfaces.IRSiBeaconSharedArea;
import fr.zenrevan.ibeacon.platform.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

public class RSiBeaconFileSystemSharedArea implements IRSiBeaconSharedArea {

    private static final String TAG = "RSiBeaconFileSystemSharedArea";
    protected Context context;
    protected File _sandboxDirectory;
    private static final Logger logger = Logger.getInstance();

    public RSiBeaconFileSystemSharedArea(Context context){
        super();
        this.context = context;
        // getDir creates the directory when it is absent, and every public read and write works
        // inside it.
        this._sandboxDirectory = this.context.getDir("RSiBeaconFileSystemSharedArea_sandbox", Context.MODE_PRIVATE);
    }

    /**
     * A null input counts as success. Once the loop finishes this returns true, because the
     * helper's per-member boolean results are not combined.
     */
    public boolean RSiBeacon_sharedAreaUpdate(JsonObject p_updatedData) throws Exception {
        if(p_updatedData==null) return true;

        try{
            for(Map.Entry<String,JsonElement> ke_request :  p_updatedData.entrySet()){
                RSiBeacon_sharedAreaWriteValue(ke_request.getKey() + ".json",ke_request.getValue(),_sandboxDirectory);
            }

            return true;
        }catch (Exception p_ex){
            logger.w(TAG,"MAJ Error",p_ex);
            return false;
        }
    }

    protected synchronized boolean RSiBeacon_sharedAreaWriteValue(String p_id,Object p_value,File p_sharedAreaDirectory) throws Exception {
        if(p_id==null)
            return false;
        if(p_sharedAreaDirectory==null)
            return false;

        ObjectOutputStream oos = null;
        try{
            // Lowercasing sends ids that differ only in case to the same file.
            File f = resolveInDirectory(p_sharedAreaDirectory, p_id.toLowerCase());

            // Null or JsonNull deletes the file, so a later read finds nothing and returns null.
            if(p_value==null || p_value instanceof JsonNull){
                f.delete();
                return true;
            }
            else{

                // Type tag: 1 = JSON text, 2 = serialized String/Number/Boolean
                if((p_value instanceof JsonArray) ||(p_value instanceof JsonObject) ||(p_value instanceof JsonPrimitive)){
                    oos = new ObjectOutputStream(new FileOutputStream(f));
                    // writeUTF caps the encoded text at 65535 bytes. Longer JSON throws, and the
                    // catch below turns that into false.
                    oos.writeInt(1);
                    oos.writeUTF(p_value.toString());

                }
                else if((p_value instanceof String) || (p_value instanceof Number) || (p_value instanceof Boolean)){
                    oos = new ObjectOutputStream(new FileOutputStream(f));
                    oos.writeInt(2);
                    // Tag 2 values go through Java serialization, and the reader gets them back
                    // with readObject.
                    oos.writeObject(p_value);
                }
                else{
                    throw new Exception("Invalid type for sharedArea "+p_value.getClass().getName());
                }

                oos.flush();

                return true;
            }
        }
        catch(Exception p_ex){
            logger.w(TAG,"Write Error",p_ex);


            return false;
        }
        finally {
            try {
                // Close errors are swallowed so the result already chosen above is kept.
                oos.close();
            } catch (Exception ex) {
            }
        }
    }

    protected synchronized Object RSiBeacon_sharedAreaReadValue(String p_id, File p_sharedAreaDirectory) throws Exception {
        if(p_id==null)
            return null;
        if(p_sharedAreaDirectory==null)
            return null;

        ObjectInputStream oin = null;
        try {
            File f = resolveInDirectory(p_sharedAreaDirectory, p_id.toLowerCase());

            // A missing file reads as null, just like a deleted value or a failed read.
            if(!f.exists()){
                return null;
            }

            oin = new ObjectInputStream(new FileInputStream(f));

            // The read order mirrors the writer: the int tag first, then the payload.
            int valueType = oin.readInt();

            if(valueType==1){
                String k_jsonValue = oin.readUTF();
                JsonParser kj_parser = new JsonParser();
                JsonElement k_jsonResult = kj_parser.parse(k_jsonValue);

                return k_jsonResult;
            } else if (valueType==2){
                Object k_result = oin.readObject();
                return k_result;

            }else{
                throw new Exception("Invalid type "+valueType+" for sharedArea");
            }

        }
        catch(Exception ex){
            logger.w(TAG,"Read Error",ex);
            return null;
        }
        finally{
            if(oin!=null){
                try {
                    oin.close();
                } catch (Exception ex) {}
            }
        }
    }

    /**
     * Canonicalises both the directory and the candidate, then requires the candidate's path to
     * begin with the directory path plus a separator. A name like "../x.json" resolves outside and
     * throws IOException, which the callers log and return as false or null. The trailing
     * separator also rejects sibling directories that share a prefix, such as "sandbox2" against
     * "sandbox".
     */
    private static File resolveInDirectory(File p_directory, String p_name) throws IOException {
        File k_base = p_directory.getCanonicalFile();
        File k_file = new File(p_directory.getAbsolutePath() + File.separator + p_name).getCanonicalFile();
        if (!k_file.getPath().startsWith(k_base.getPath() + File.separator)) {
            throw new IOException("Invalid sharedArea id " + p_name);
        }
        return k_file;
    }

    /**
     * Appending ".json" matches the names written by sharedAreaUpdate and the public write.
     */
    public Object RSiBeacon_sharedAreaReadValue(String p_id) throws Exception {
        if(p_id==null)
            return null;
        return RSiBeacon_sharedAreaReadValue(p_id + ".json", this._sandboxDirectory);
    }

    public boolean RSiBeacon_sharedAreaWriteValue(String p_id,Object p_value) throws Exception {
        if(p_id==null)
            return false;

        return RSiBeacon_sharedAreaWriteValue(p_id + ".json", p_value, this._sandboxDirectory);
    }

    /**
     * Both backend getters return null.
     */
    public String RSiBeacon_sharedAreaGetNotifyValuesForBackend() throws Exception {
        return null;
    }

    public String RSiBeacon_sharedAreaGetUpdateValuesForBackend() throws Exception {
        return null;
    }
}
