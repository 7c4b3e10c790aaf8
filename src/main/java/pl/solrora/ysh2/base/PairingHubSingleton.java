package pl.solrora.ysh2.base;

public class PairingHubSingleton {

    /**
     * One process-wide flag, read and written directly. The instance is created when the class
     * loads.
     */
    public boolean isPairing;     // Informacja czy trwa obecnie dodawanie urządzenia do hub

    private static final PairingHubSingleton ourInstance = new PairingHubSingleton();

    public static PairingHubSingleton getInstance() {
        return ourInstance;
    }

    private PairingHubSingleton() {
        isPairing = false;
    }
}
