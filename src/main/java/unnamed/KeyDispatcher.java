package unnamed;

import com.eshare.ContextApp;

public class KeyDispatcher {

    public KeyDispatcher(ContextApp app) {
    }

    public void sendKey(int code) {
    }
}
