package fr.zenrevan.chorus.map;

import com.telmeno.naosdk.managers.NaoServiceManager;

public class NaoService extends NaoServiceManager {

    /**
     * Read only when the NAO handle is first created. Changing it later has no effect on an
     * existing handle.
     */
    public static boolean ENABLE_DEBUG = false; //Enables and forces dev mode for NAO
}
