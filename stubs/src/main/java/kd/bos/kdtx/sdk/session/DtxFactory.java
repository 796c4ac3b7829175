/*
 * Stand-in for the host platform's distributed-transaction factory: opens a TCC session.
 */
package kd.bos.kdtx.sdk.session;

import kd.bos.kdtx.sdk.session.tcc.TCCSession;

public final class DtxFactory {

    private DtxFactory() {
    }

    public static TCCSession createTCC(String sceneName) {
        return new TCCSession(sceneName);
    }
}
