package fr.zenrevan.ibeacon.platform.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import fr.zenrevan.ibeacon.platform.javascript.JavascriptHelper;
import fr.zenrevan.ibeacon.platform.javascript.methods.JSMethod_forward;
import fr.zenrevan.ibeacon.platform.javascript.methods.JSMethod_iBeaconExecuteStatus;
import fr.zenrevan.ibeacon.platform.javascript.methods.JSMethod_notifyServer;
import fr.zenrevan.ibeacon.platform.javascript.methods.JSMethod_xxx;
import fr.zenrevan.ibeacon.platform.service.RSiBeaconManager;
import fr.zenrevan.ibeacon.platform.utils.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

/**
 *
 * The topology plan.
 * 
 */

public class RSiBeaconTopology {

	private final static String TAG = "RSiBeaconTopology";
	private final static Logger logger = Logger.getInstance();
	private RSiBeaconCampaign campaign = null;
	private RSiBeaconMatrix matrix = null;
	/**
	 * Epoch milliseconds set by execute; zero makes getLastExecute return null.
	 */
	private long lastExecute = 0; // 0 if was not executed
	/**
	 * Keys are the region identifiers entered; the value is always "t", so only the key set
	 * matters.
	 */
	private HashMap<String, String> currentRegion = new HashMap<String, String>();
	
	public RSiBeaconTopology(RSiBeaconCampaign campaign) {
		this.campaign = campaign;
		this.matrix = new RSiBeaconMatrix();
	}
	
	// GETTER
	public RSiBeaconMatrix getMatrix() {
		return this.matrix;
	}
	
	public Date getLastExecute() {
		return ((lastExecute != 0) ? new Date(lastExecute) : null);
	}
	
	/**
	 * Answers whether this topology has the region marked as entered, as done by updateMatrix.
	 */
	public boolean isConcernedByRegion(String region) {
		if (currentRegion == null)
			return false;
		
		if (currentRegion.containsKey(region))
			return true;

		return false;
	}
	
	/**
	 * Builds a fresh Rhino scope holding iBeaconMatrix, iBeaconContext and iBeaconCampaignMeta,
	 * then returns the boolean result of the campaign filter script. Any exception is logged and
	 * turns into false.
	 */
	public boolean check(RSiBeaconManager manager) throws Exception {
		// Let's check if conditions are matching for the campaign filter
		
		org.mozilla.javascript.Context ctx = org.mozilla.javascript.Context.enter();
        // Level -1 makes Rhino interpret scripts instead of compiling them to Java bytecode, which
        // Android cannot load.
        ctx.setOptimizationLevel(-1);
		
		try {
			ScriptableObject scope = ctx.initStandardObjects();
			
			// Create the helper interface for JS & datasources
	        JavascriptHelper jsHelper = new JavascriptHelper(manager.getManagerDatasource(), manager.getSharedAreaDatasource());
	        jsHelper.initDefaultJSContext(ctx, scope);
	        
	        // A null configuration or matrix is replaced by an empty JSON value, so the scripts
	        // always see these globals defined.
	        JsonObject jsContext = this.matrix.prepareConfForJS();
	        if (jsContext == null)
	        	jsContext = new JsonObject();
	        
	        // The matrix is cut to the campaign's matrix size before it is handed to the script.
	        JsonArray jsMatrix = this.matrix.prepareMatrixForJS(this.campaign.getMatrixSize());
	        if (jsMatrix == null)
	        	jsMatrix = new JsonArray();
	        
	        Object jsMatrixObj = JSMethod_xxx.convertToJSObject(ctx, scope, jsMatrix);
			ScriptableObject.putProperty(scope, "iBeaconMatrix", jsMatrixObj);
			
	        Object jsObj = JSMethod_xxx.convertToJSObject(ctx, scope, jsContext);
			ScriptableObject.putProperty(scope, "iBeaconContext", jsObj);
			
			// iBeaconCampaignMeta is always set, to an empty object when the campaign has no
			// metadata, so scripts can read its properties without checking for undefined.
			if (this.getCampaign().getMeta() != null) {
				jsObj = JSMethod_xxx.convertToJSObject(ctx, scope, this.getCampaign().getMeta());
				ScriptableObject.putProperty(scope, "iBeaconCampaignMeta", jsObj);
			} else {
				jsObj = JSMethod_xxx.convertToJSObject(ctx, scope, new JsonObject());
				ScriptableObject.putProperty(scope, "iBeaconCampaignMeta", jsObj);
			}
			
			return jsHelper.executeJS(this.getCampaign().getFilter(), "TopologyCheck", false, scope, ctx);
		} catch(Exception e) {
			logger.e(TAG, "Internal Error", e);
		} finally {
            // Context.enter binds a context to the current thread; exit in finally releases it on
            // every path, including the return inside try.
            org.mozilla.javascript.Context.exit();
		}
		return false;
	}

	public void execute(RSiBeaconManager manager, RSiBeaconManager.ExecuteStatus status) throws Exception {
		
		if ((this.getCampaign().getTodo() == null) || (this.getCampaign().getTodo().size() <= 0))
			return; // No todo no execute
		
		// Executing all the plan
		
		org.mozilla.javascript.Context ctx = org.mozilla.javascript.Context.enter();
        ctx.setOptimizationLevel(-1);
		
		try {
			ScriptableObject scope = ctx.initStandardObjects();
			
			// Create the helper interface for JS & datasources
	        JavascriptHelper jsHelper = new JavascriptHelper(manager.getManagerDatasource(), manager.getSharedAreaDatasource());
	        jsHelper.initDefaultJSContext(ctx, scope);
	        
	        JsonObject jsContext = this.matrix.prepareConfForJS();
	        if (jsContext == null)
	        	jsContext = new JsonObject();
	        
	        JsonArray jsMatrix = this.matrix.prepareMatrixForJS(this.campaign.getMatrixSize());
	        if (jsMatrix == null)
	        	jsMatrix = new JsonArray();
	        
	        Object jsMatrixObj = JSMethod_xxx.convertToJSObject(ctx, scope, jsMatrix);
			ScriptableObject.putProperty(scope, "iBeaconMatrix", jsMatrixObj);
			
	        Object jsObj = JSMethod_xxx.convertToJSObject(ctx, scope, jsContext);
			ScriptableObject.putProperty(scope, "iBeaconContext", jsObj);			
			
			if (this.getCampaign().getMeta() != null) {
				jsObj = JSMethod_xxx.convertToJSObject(ctx, scope, this.getCampaign().getMeta());
				ScriptableObject.putProperty(scope, "iBeaconCampaignMeta", jsObj);
			} else {
				jsObj = JSMethod_xxx.convertToJSObject(ctx, scope, new JsonObject());
				ScriptableObject.putProperty(scope, "iBeaconCampaignMeta", jsObj);
			}
			
			// Prepare JS methods
			new JSMethod_iBeaconExecuteStatus(status).attach(ctx, scope);
			// jsContext and jsMatrix are the same objects that were turned into script globals, so
			// forward works on the values the scripts were given.
			new JSMethod_forward(manager.getContext(), jsContext, jsMatrix, status, this.campaign).attach(ctx, scope);
			new JSMethod_notifyServer(manager.getManagerDatasource(), manager.getSharedAreaDatasource(), this.campaign).attach(ctx, scope);
		
			// Ok let's make the job
			this.lastExecute = System.currentTimeMillis();
			boolean jsCheckTodo, jsCanProceed = true;
			
			for (int i=0; (i<this.campaign.getTodo().size()) && (jsCanProceed); i++) {
				RSiBeaconCampaignTodo todo = this.campaign.getTodo().get(i);
				jsCheckTodo = false;
				
				// Set the meta object for the todo
				if (todo.getMeta() != null) {
					jsObj = JSMethod_xxx.convertToJSObject(ctx, scope, todo.getMeta());
					ScriptableObject.putProperty(scope, "iBeaconTodoMeta", jsObj);
				} else {
					jsObj = JSMethod_xxx.convertToJSObject(ctx, scope, new JsonObject());
					ScriptableObject.putProperty(scope, "iBeaconTodoMeta", jsObj);
				}
				
				jsCheckTodo = jsHelper.executeJS(todo.getFilter(), "Check todo " + todo.getName(), false, scope, ctx);
				if (jsCheckTodo)
					jsCanProceed = jsHelper.executeJS(todo.getExecute(), "Execute todo " + todo.getName(), true, scope, ctx);
			}
			
		} catch(Exception e) {
			logger.e(TAG, "Internal Error", e);
		} finally {
            org.mozilla.javascript.Context.exit();
		}
		
	}
	
	/**
	 * The first update for a region marks it as entered only if some network was met. Later
	 * updates always reset the region's meta, write the networks and compact the matrix, even when
	 * metNetwork is empty or null.
	 */
	public void updateMatrix(String region, ArrayList<RSiBeaconPlanListenCampaignNetwork> metNetwork) throws Exception {
		// A region is entered only when networks were met in it;
		// once entered, the matrix is refreshed on every update
		
		if (currentRegion == null)
			this.currentRegion = new HashMap<String, String>();
		
		if (!currentRegion.containsKey(region)) {
			if ((metNetwork != null) && (metNetwork.size() > 0)) {
				currentRegion.put(region, "t"); // Mark the region as entered
				matrix.resetMetaForRegion(region); // Reset meta on the matrix
				matrix.updateNetworkInMatrix(region, metNetwork);
				// Compaction uses the campaign's matrix size, the same size used when the matrix
				// is prepared for JavaScript.
				matrix.compactMatrix(this.campaign.getMatrixSize());
			}
		} else {
			matrix.resetMetaForRegion(region); // Reset meta on the matrix
			matrix.updateNetworkInMatrix(region, metNetwork);
			matrix.compactMatrix(this.campaign.getMatrixSize());
		}		
	}
	
	/**
	 * Returns true when no entered region remains after this exit. Example: with regions A and B
	 * entered, exiting A returns false and exiting B afterwards returns true.
	 */
	public boolean exitRegion(String region) throws Exception {
		// When exit from the region, we cleanup the matrix
		if (currentRegion == null)
			return true;
		
		if (!currentRegion.containsKey(region)) {
			logger.w(TAG, "Exit without enter in region " + region + " - unstable status");
			// An exit for a region never entered leaves the matrix untouched and reports only
			// whether any region is still entered.
			return (currentRegion.size() <= 0 ? true : false);
		}
		
		matrix.cleanRegion(region);
		currentRegion.remove(region);
		
		return (currentRegion.size() <= 0 ? true : false);
	}
	// GETTER
	public RSiBeaconCampaign getCampaign() {
		return campaign;
	}
	
	/**
	 * Rebuilds the state written by toJson. A missing "campaign" or "matrix" key leaves that part
	 * null.
	 */
	public static RSiBeaconTopology fromJson(JsonObject serialized) throws Exception {
		
		RSiBeaconCampaign campaign = null;
		RSiBeaconMatrix matrix = null;
		
		JsonObject jo = serialized.getAsJsonObject("campaign");
		if (jo != null)
			campaign = RSiBeaconCampaign.fromJson(jo);
		
		jo = serialized.getAsJsonObject("matrix");
		if (jo != null)
			matrix = RSiBeaconMatrix.fromJson(jo);
		
		// The constructor creates an empty matrix, which is replaced at once by the parsed one, or
		// by null when no matrix was stored.
		RSiBeaconTopology ret = new RSiBeaconTopology(campaign);
		
		ret.matrix = matrix;
		// When the key is absent, lastExecute becomes -1, and getLastExecute then returns a Date,
		// since it returns null only for zero.
		ret.lastExecute = ((serialized.getAsJsonPrimitive("lastExecute") != null) ? serialized.getAsJsonPrimitive("lastExecute").getAsLong() : -1);
		
		Gson gson = new Gson();
		Type tHashMap = new TypeToken<HashMap<String, String>>(){}.getType();
		// When "currentRegion" is absent, Gson returns null for the null element, and the region
		// methods treat a null map as no region entered.
		ret.currentRegion = gson.fromJson(serialized.getAsJsonObject("currentRegion"), tHashMap);
		
		return ret;
	}
	
	/**
	 * The output has the keys read back by fromJson; lastExecute is always written, and campaign,
	 * matrix and currentRegion only when they are not null.
	 */
	public JsonObject toJson() {
		
		JsonObject jo = new JsonObject();
		Gson gson = new Gson();
		
		// Serialize campaign
		if (this.campaign != null)
			jo.add("campaign", this.campaign.toJson());
		// Serialize matrix
		if (this.matrix != null)
			jo.add("matrix", this.matrix.toJson());
		// Serialize lastexecute
		jo.addProperty("lastExecute", this.lastExecute);
		
		if (currentRegion != null)
			jo.add("currentRegion", gson.toJsonTree(currentRegion));

		return jo;
	}
	
}
