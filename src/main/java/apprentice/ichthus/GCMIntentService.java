package apprentice.ichthus;

import com.ralnovio.RalnovioGCMIntentService;

/**
 * This class receives callbacks from GCM when anything changes.
 */
public class GCMIntentService extends RalnovioGCMIntentService {

    /**
     * Android creates services through the no-argument constructor, so this one must stay; it
     * passes an empty sender id to the superclass.
     */
    public GCMIntentService() {
        super("");
    }

    public GCMIntentService(String senderId) {
        super(senderId);
    }

}
