/*
 * Carries the data type, item id and value that RemoteUserData.save turns into a write path and a
 * stored value.
 */
package pl.solrora.ysh2.firebase;

public class UserData {
    private RemoteUserData.DataType type;
    private String id;
    private Object data;

    public UserData(RemoteUserData.DataType type, String id, Object data){
        this.type = type;
        this.id = id;
        this.data = data;
    }

    RemoteUserData.DataType getType() {
        return type;
    }

    String getId() {
        return id;
    }

    Object getData() {
        return data;
    }
}
