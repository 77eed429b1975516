/*
 * Stand-in for JSR-135's MetaDataControl, which no served package holds: the keys and values of
 * a player's meta data.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MetaDataControl extends Control {
	String[] getKeys();

	String getKeyValue(String key);
}
