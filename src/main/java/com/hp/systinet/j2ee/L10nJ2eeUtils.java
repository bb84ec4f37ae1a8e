package com.hp.systinet.j2ee;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Localized message of the J2EE utilities. The text for the key is read from the bundle
 * <code>messages.properties</code> beside this class; the values given by {@link #arg(Object)}
 * fill its placeholders <code>{0}</code>, <code>{1}</code> ... in order.
 */
public class L10nJ2eeUtils {
    private static final String BUNDLE_NAME = "com.hp.systinet.j2ee.messages";

    private String key;
    private List args = new ArrayList();

    /**
     * @param key key of the message in the bundle
     */
    public L10nJ2eeUtils(String key) {
        this.key = key;
    }

    /**
     * Records the value of the next placeholder.
     *
     * @param value value of the next placeholder
     * @return this object, so that calls chain
     */
    public L10nJ2eeUtils arg(Object value) {
        args.add(value);
        return this;
    }

    /**
     * @return the message for the key with the recorded values filled in
     */
    public String getString() {
        String pattern = ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
        return MessageFormat.format(pattern, args.toArray());
    }
}
