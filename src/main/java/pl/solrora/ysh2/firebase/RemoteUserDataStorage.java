/*
 * Keeps an in-memory copy of one user's remote data, grouped by DataType and then by item code
 * into maps of string parameters, and writes edits back to the database. All state is static and
 * shared by the one instance, so each getInstance call reconfigures it for the current user. One
 * read covers the whole user node, and each snapshot it delivers rebuilds the caches in
 * onDataReceived, which then tells the MainActivity given to getInstance that data has loaded.
 * Setters update the cache at once and save the same value remotely.
 */
package pl.solrora.ysh2.firebase;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;

import pl.solrora.ysh2.AdapterSDK;
import pl.solrora.ysh2.MainActivity;

public class RemoteUserDataStorage implements FirebaseDataListener {
    private static final RemoteUserDataStorage ourInstance = new RemoteUserDataStorage();
    private static DatabaseReference userDataRef;
    private static String userId;
    private static final String firebaseDbUrl = "https://app-database.firebasedatabase.example/";
    private static MainActivity onDataReceivedListener;
    private static AdapterSDK sdk = AdapterSDK.getInstance();
    /**
     * After initDatabase it holds an entry for each DataType; the inner maps go from item code to
     * parameter name to value.
     */
    private static HashMap<RemoteUserData.DataType, HashMap<String, HashMap<String, String>>> allData = new HashMap<>();
    private static boolean firstInit = true;
    private static ValueEventListener userDataListener;

    public static RemoteUserDataStorage getInstance(MainActivity parent) {
        onDataReceivedListener = parent;
        return getInstance();
    }

    /**
     * Every call reinitialises the store: it re-resolves the user, empties the caches and starts
     * another read in place of the last one.
     */
    public static RemoteUserDataStorage getInstance() {
        initDatabase();
        return ourInstance;
    }

    private RemoteUserDataStorage() { }

    public static void initDatabase(){
        FirebaseDatabase database = FirebaseDatabase.getInstance(firebaseDbUrl);

        // Only the latest read stays attached, so a change reaches onDataReceived once and an
        // earlier user's node no longer fills the caches.
        if(userDataListener != null){
            userDataRef.child(userId).removeEventListener(userDataListener);
        }

        // Persistence can only be turned on before this database instance is otherwise used, so it
        // is done on the first call alone.
        if(firstInit){
            database.setPersistenceEnabled(true);
            firstInit = false;
        }

        userDataRef = database.getReference("users");

        // Demo mode reads and writes one fixed node instead of the signed-in user's code.
        userId = sdk.isDemoMode() ? "demo_user" : sdk.getCurrentUser().getUserCode();

        for(RemoteUserData.DataType dt : RemoteUserData.DataType.values()){
            allData.put(dt, new HashMap<>());
        }

        // A null type and id read the whole user node, the same path the removal above detaches
        // from.
        userDataListener = RemoteUserData.read(userDataRef, userId, null, null, ourInstance);
    }

    @Override
    public void onDataReceived(Object data) {
        // The caches are cleared first, so a failed read (null) or an empty node leaves every type
        // empty.
        for(HashMap<String, HashMap<String, String>> typeData : allData.values()){
            typeData.clear();
        }

        if(data instanceof HashMap){
            for(var firstLevel : ((HashMap<String, HashMap<String, HashMap<String, String>>>) data).entrySet()) {
                // Keys that are not a DataType name give null and are skipped, as are children
                // that are not maps.
                RemoteUserData.DataType type = RemoteUserData.DataType.fromString(firstLevel.getKey());

                if (firstLevel.getKey() != null && allData.containsKey(type) && firstLevel.getValue() instanceof HashMap) {
                    allData.get(type).putAll(firstLevel.getValue());
                }
            }
        }

        onDataReceivedListener.onRemoteUserDataLoaded();
    }

    public HashMap<String, HashMap<String, String>> getAllData(RemoteUserData.DataType dt){
        return allData.get(dt);
    }

    public void deleteDataForItem(RemoteUserData.DataType dt, String itemCode, String param){
        setDataForItem(dt, itemCode, param, null);
    }

    /**
     * The item's entry is replaced by a one-entry map both locally and at its remote path, so
     * other params stored for that item are dropped; a null value removes the whole item, and
     * param is then not used.
     */
    public void setDataForItem(RemoteUserData.DataType dt, String itemCode, String param, String value){
        if(value == null){
            allData.get(dt).remove(itemCode);
            RemoteUserData.save(userDataRef, userId, new UserData(dt, itemCode, null));
        } else {
            allData.get(dt).put(itemCode, new HashMap<String, String>() {{ put(param, value); }});
            RemoteUserData.save(userDataRef, userId, new UserData(dt, itemCode,
                    new HashMap<String, String>() {{ put(param, value); }}));
        }
    }

    public HashMap<String, String> getDataForItem(RemoteUserData.DataType dt, String itemId){
        if(isDataForItemSet(dt, itemId)) {
            return allData.get(dt).get(itemId);
        }

        return null;
    }

    public boolean isDataForItemSet(RemoteUserData.DataType dt, String itemId){
        return allData.get(dt).containsKey(itemId);
    }
}
