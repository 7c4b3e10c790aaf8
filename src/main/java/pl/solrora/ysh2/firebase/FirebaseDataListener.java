/*
 * Callback through which a database read hands back its decoded value.
 */
package pl.solrora.ysh2.firebase;

public interface FirebaseDataListener {
    void onDataReceived(Object data);
}
