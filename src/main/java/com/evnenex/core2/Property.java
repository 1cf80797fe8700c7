/*
 * Turns a stored, typed value into a usable object on demand. resolve and resolveDeep first fetch
 * the raw content according to kind: by packet name, by bytes stored under a name, from a fallback
 * property named in the "default=" attribute, or from a "store:key" pair. After a successful fetch
 * kind becomes 15, so later calls skip the fetch. They then convert the content according to
 * valueType into referenced values, graphs or bitmaps, and set resolved so later calls return
 * rawvalue without converting again; lookups that fail leave resolved false and return null, so
 * the next call retries. Listeners added through addListener are called by notifyChanged with an
 * old and a new property.
 */
package com.evnenex.core2;

import com.evnenex.GameMidlet;
import com.evnenex.mtk.ComponentFactory;
import com.evnenex.config.Logger;
import com.evnenex.config.PalmUtils;
import app.device.BitmapImage;

import java.util.Hashtable;
import java.util.Vector;

public final class Property {

    private static Logger log = Logger.forTag("Property");

    /**
     * Source of rawvalue: 10 and 11 are fetched by name, 17 from a "store:key" pair, and 15 marks
     * content already fetched; other kinds go straight to conversion.
     */
    public byte kind;
    public short flags;
    public short state = 0;
    public String name = null;
    /**
     * Fallback property name taken from a "default=" attribute, used when fetching by name finds
     * nothing.
     */
    private String vname = null;
    /**
     * Selects the conversion in resolve: 100 for prefixed text references, 50 for graphs, 26 for
     * TaggedBytes dispatched on their sequence; 51 is set after a bitmap is decoded, and -1 means
     * not yet assigned.
     */
    public int valueType = -1;
    /**
     * Holds the stored form first and is overwritten with the converted result, so its runtime
     * type depends on valueType and resolved.
     */
    private Object rawvalue = null;
    public String description = null;
    private String attributes = null;
    /**
     * Once true, conversion is skipped and resolve returns rawvalue as it stands.
     */
    public boolean resolved = false;
    public int order = -1;
    /**
     * Created by the first addListener call, even when that call adds nothing.
     */
    private Vector listeners = null;

    /**
     * Expects a TaggedBytes and decodes its data to a bitmap; null input or null data gives null,
     * and data with the PNG signature gets reset called on the decoded bitmap. Any exception is
     * printed and the bitmap decoded so far, possibly null, is returned.
     */
    private static BitmapImage loadImage(Object obj) {
        BitmapImage bmp = null;
        try {
            if (obj == null) {
                return null;
            }
            byte[] data = ((TaggedBytes) obj).data;
            if (data == null) {
                bmp = null;
            } else {
                bmp = PalmUtils.decodeBitmap(data);
                // PNG signature
                if (bmp != null && data[0] == -119 && data[1] == 80 && data[2] == 78 && data[3] == 71) {
                    bmp.reset();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bmp;
    }

    public final String getAttributes() {
        return this.attributes;
    }

    /**
     * Calls each registered listener in the order added; before any listener is added nothing
     * happens.
     */
    public final void notifyChanged(Property old, Property new_obj) {
        if (this.listeners != null) {
            int i = 0;
            for (int sz = this.listeners.size(); i < sz; i++) {
                ((PropertyListener) this.listeners.get(i)).onChanged(old, new_obj);
            }
        }
    }

    /**
     * Replaces the stored form without clearing resolved, so if the property was already fetched
     * and resolved, resolve returns this object as it is, unconverted.
     */
    public final void setValue(Object obj) {
        this.rawvalue = obj;
    }

    /**
     * Each "|" piece that starts with "default=" after trimming sets the fallback name, so the
     * last such piece wins; attributes without "default=" leave any earlier fallback in place.
     * Example: "a=1| default=hero" gives "hero", as substring(8) drops the eight characters of
     * "default=".
     */
    public final void setAttributes(String atts) {
        this.attributes = atts;
        if (atts != null && this.attributes.indexOf("default=") != -1) {
            String[] arr = PalmUtils.splitByChar(atts, '|');
            if (arr != null && arr.length > 0) {
                int k = 0;
                while (k < arr.length) {
                    if (!(arr[k] == null || !arr[k].trim().startsWith("default="))) {
                        this.vname = arr[k].trim().substring(8);
                        log.debug("Property <" + this.name + "> set default: " + this.vname);
                    }
                    k++;
                }
            }
        }
    }

    public final String getDefaultValue() {
        return this.vname;
    }

    /**
     * Only PropertyListener instances are stored, and an object already in the list by equals is
     * not added twice.
     */
    public final void addListener(Object obj) {
        if (this.listeners == null) {
            this.listeners = new Vector();
        }
        if ((obj instanceof PropertyListener) && !this.listeners.contains(obj)) {
            this.listeners.add((PropertyListener) obj);
        }
    }

    public final Object getValue() {
        return this.rawvalue;
    }

    /**
     * Fetches then converts this property's value, returning the converted object, or null when a
     * lookup fails or an exception occurs. It rewrites kind, valueType, rawvalue, attributes and
     * resolved, so the property keeps the result. Kind-17 pairs go through the shared
     * GmlCodec.pending table, and packets found for kind 11 and fallback properties are followed
     * with resolve.
     */
    public final Object resolve() {
        String path3;
        Object val2;
        byte[] data5;
        try {
            // Kind 10 reads the packet name from UTF-8 bytes when valueType is 26, or uses a
            // String rawvalue directly.
            if (this.kind == 10) {
                if (this.valueType == 26) {
                    path3 = PalmUtils.decodeUtf8(((TaggedBytes) this.rawvalue).data);
                } else if (this.rawvalue instanceof String) {
                    path3 = (String) this.rawvalue;
                } else {
                    path3 = null;
                }
                Property prop2 = PalmUtils.loadPacket(path3);
                // With no packet but a fallback name, the fallback property's resolved value and
                // type are copied and resolved is set, so the conversion below is skipped because
                // that property has already converted its own value.
                if (prop2 == null && this.vname != null) {
                    Property prop3 = GameMidlet.mainCanvas.getContainer().getListener(this.vname);
                    if (prop3 == null) {
                        return null;
                    }
                    this.valueType = prop3.valueType;
                    this.rawvalue = prop3.resolve();
                    this.attributes = prop3.attributes;
                    this.kind = 15;
                    this.resolved = true;
                } else if (prop2 == null) {
                    return null;
                } else {
                    // A found packet supplies its unconverted raw value, so the conversion step
                    // below still runs on it.
                    this.valueType = prop2.valueType;
                    this.rawvalue = prop2.rawvalue;
                    this.attributes = prop2.attributes;
                    this.kind = 15;
                }
            } else if (this.kind != 11) {
                // Kind 11 is handled in the last branch; among the other kinds only kind 17
                // holding TaggedBytes does any fetching here.
                if (this.kind == 17 && this.valueType == 26) {
                    TaggedBytes tb5 = (TaggedBytes) this.rawvalue;
                    String path4 = PalmUtils.decodeUtf8(tb5.data);
                    if (path4 == null) {
                        log.debug("rms key is null --------------------- ");
                        return null;
                    }
                    // The decoded text is split at ':' into a store name and an entry key; with
                    // fewer than two parts nothing is fetched and kind stays 17.
                    String[] pair2 = PalmUtils.splitByChar(path4, ':');
                    if (pair2.length >= 2) {
                        // Each store's table is loaded once into the static GmlCodec.pending map
                        // and reused by every property naming that store; a failed load caches
                        // nothing and is retried on the next call.
                        if (GmlCodec.pending == null || GmlCodec.pending.get(pair2[0]) == null) {
                            Hashtable hashtable4 = PalmUtils.loadHashtable(pair2[0]);
                            if (hashtable4 != null) {
                                if (GmlCodec.pending == null) {
                                    GmlCodec.pending = new Hashtable();
                                }
                                GmlCodec.pending.put(pair2[0], hashtable4);
                            }
                        }
                        if (GmlCodec.pending != null && (val2 = GmlCodec.pending.get(pair2[0])) != null && (val2 instanceof Hashtable)) {
                            data5 = (byte[]) ((Hashtable) val2).get(pair2[1]);
                        } else {
                            data5 = null;
                        }
                        // A missing entry returns null with kind still 17, so the next call looks
                        // it up again.
                        if (data5 == null) {
                            return null;
                        }
                        // Keeping the original sequence lets the conversion switch below dispatch
                        // on it.
                        this.rawvalue = new TaggedBytes(tb5.sequence, data5);
                        this.kind = 15;
                    }
                }
            } else {
                // Kind 11 decodes a name and tries, in order, a packet, raw bytes stored under
                // that name, then the fallback property.
                TaggedBytes tb6 = (TaggedBytes) this.rawvalue;
                String sname = PalmUtils.decodeUtf8(tb6.data);
                Property p = PalmUtils.loadPacket(sname);
                if (p != null) {
                    this.valueType = p.valueType;
                    this.rawvalue = p.resolve();
                    this.attributes = p.attributes;
                    this.kind = 15;
                    this.resolved = true;
                } else {
                    byte[] data7 = PalmUtils.loadBytes(sname);
                    if (data7 == null && this.vname != null) {
                        Property prop4 = GameMidlet.mainCanvas.getContainer().getListener(this.vname);
                        if (prop4 == null) {
                            return null;
                        }
                        this.valueType = prop4.valueType;
                        this.rawvalue = prop4.resolve();
                        this.attributes = prop4.attributes;
                        this.kind = 15;
                        this.resolved = true;
                    } else if (data7 == null || data7.length == 0) {
                        return null;
                    } else {
                        // The fetched bytes keep the original sequence and record the name in
                        // label.
                        TaggedBytes tb7 = new TaggedBytes(tb6.sequence, data7);
                        tb7.label = sname;
                        this.rawvalue = tb7;
                        this.kind = 15;
                    }
                }
            }
            // A fallback or an earlier call that already set resolved skips conversion entirely.
            if (!this.resolved) {
                if (this.valueType == 100) {
                    // "$" refers to another property, "&" to a linked graph, "@" to a string value
                    String raw = (String) this.rawvalue;
                    if (raw.startsWith("$")) {
                        Property prop5 = GameMidlet.mainCanvas.getContainer().getListener(raw.substring(1));
                        if (prop5 != null) {
                            this.rawvalue = prop5.resolveDeep();
                            this.resolved = true;
                        }
                    } else if (raw.startsWith("&")) {
                        // Example: "&hero. speed" links property "hero" with "speed" after
                        // trimming; "&hero" alone passes null as the second argument.
                        String[] items = PalmUtils.splitByChar(raw.substring(1, raw.length()), '.');
                        if (items.length > 0) {
                            this.rawvalue = ComponentFactory.createLinkedGraph(this, GameMidlet.getMainCanvas().getContainer().getListener(items[0]), items.length > 1 ? items[1].trim() : null);
                            this.valueType = 50;
                            this.resolved = true;
                        }
                    } else if (raw.startsWith("@")) {
                        StringValue result = GameMidlet.getMainCanvas().getContainer().getProperty(raw.substring(1));
                        if (result != null) {
                            this.rawvalue = result;
                            this.resolved = true;
                        }
                    }
                } else if (this.valueType == 50) {
                    this.rawvalue = ComponentFactory.createGeneralGraph(this, this.rawvalue);
                    this.resolved = true;
                } else if (this.valueType == 26) {
                    TaggedBytes tb8 = (TaggedBytes) this.rawvalue;
                    // Sequences -1, 2 and any unlisted value keep the bytes as they are, 0 builds
                    // an image graph, 1 decodes a bitmap, and 10 or 11 follow a "$name" reference
                    // stored in the data.
                    switch (tb8.sequence) {
                        case -1:
                        case 2:
                            this.resolved = true;
                            break;
                        case 0:
                            this.rawvalue = ComponentFactory.createImageGraph(this, this.rawvalue);
                            this.valueType = 50;
                            this.resolved = true;
                            break;
                        case 1:
                            this.rawvalue = loadImage(tb8);
                            this.valueType = 51;
                            this.resolved = true;
                            break;
                        case 10:
                            // Only when the referenced property deeply resolves to TaggedBytes
                            // with sequence -1 is an image graph built; any other outcome leaves
                            // this property unresolved.
                            String str = PalmUtils.decodeUtf8(tb8.data);
                            if (str.startsWith("$")) {
                                Property prop6 = GameMidlet.mainCanvas.getContainer().getListener(str.substring(1));
                                if (prop6 != null) {
                                    Object linked = prop6.resolveDeep();
                                    if (linked != null && (linked instanceof TaggedBytes)) {
                                        TaggedBytes tb4 = (TaggedBytes) linked;
                                        if (tb4.sequence == -1) {
                                            this.rawvalue = ComponentFactory.createImageGraph(this, tb4);
                                            this.valueType = 50;
                                            this.resolved = true;
                                        }
                                    }
                                }
                            }
                            break;
                        case 11:
                            // Same reference rule as sequence 10, but the linked bytes are decoded
                            // to a bitmap with type 51.
                            String str2 = PalmUtils.decodeUtf8(tb8.data);
                            if (str2.startsWith("$")) {
                                Property prop8 = GameMidlet.mainCanvas.getContainer().getListener(str2.substring(1));
                                if (prop8 != null) {
                                    Object linked2 = prop8.resolveDeep();
                                    if (linked2 != null && (linked2 instanceof TaggedBytes)) {
                                        TaggedBytes tb2 = (TaggedBytes) linked2;
                                        if (tb2.sequence == -1) {
                                            this.rawvalue = loadImage(tb2);
                                            this.valueType = 51;
                                            this.resolved = true;
                                        }
                                    }
                                }
                            }
                            break;
                        default:
                            this.resolved = true;
                            break;
                    }
                } else {
                    this.resolved = true;
                }
            }
            // Returns null rather than a half-converted raw value whenever conversion did not
            // finish.
            if (this.resolved) {
                return this.rawvalue;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs the same fetch and convert steps as resolve, but follows packets and fallback
     * properties with resolveDeep. Kind 17 reads the entry directly through
     * PalmUtils.loadStoredBytes without the shared GmlCodec.pending table, and returns null at
     * once when valueType is not 26 instead of moving on to conversion.
     */
    public final Object resolveDeep() {
        String path2;
        try {
            if (this.kind == 10) {
                if (this.valueType == 26) {
                    path2 = PalmUtils.decodeUtf8(((TaggedBytes) this.rawvalue).data);
                } else if (this.rawvalue instanceof String) {
                    path2 = (String) this.rawvalue;
                } else {
                    path2 = null;
                }
                Property prop2 = PalmUtils.loadPacket(path2);
                if (prop2 == null && this.vname != null) {
                    Property prop3 = GameMidlet.mainCanvas.getContainer().getListener(this.vname);
                    if (prop3 == null) {
                        return null;
                    }
                    this.valueType = prop3.valueType;
                    this.rawvalue = prop3.resolveDeep();
                    this.attributes = prop3.attributes;
                    this.kind = 15;
                    this.resolved = true;
                } else if (prop2 == null) {
                    return null;
                } else {
                    this.valueType = prop2.valueType;
                    this.rawvalue = prop2.rawvalue;
                    this.attributes = prop2.attributes;
                    this.kind = 15;
                }
            } else if (this.kind == 11) {
                TaggedBytes tb5 = (TaggedBytes) this.rawvalue;
                String sname = PalmUtils.decodeUtf8(tb5.data);
                Property p = PalmUtils.loadPacket(sname);
                if (p != null) {
                    this.valueType = p.valueType;
                    this.rawvalue = p.resolveDeep();
                    this.attributes = p.attributes;
                    this.kind = 15;
                    this.resolved = true;
                } else {
                    byte[] data7 = PalmUtils.loadBytes(sname);
                    if (data7 == null && this.vname != null) {
                        Property prop4 = GameMidlet.mainCanvas.getContainer().getListener(this.vname);
                        if (prop4 == null) {
                            return null;
                        }
                        this.valueType = prop4.valueType;
                        this.rawvalue = prop4.resolveDeep();
                        this.attributes = prop4.attributes;
                        this.kind = 15;
                        this.resolved = true;
                    } else if (data7 == null || data7.length == 0) {
                        return null;
                    } else {
                        TaggedBytes tb6 = new TaggedBytes(tb5.sequence, data7);
                        tb6.label = sname;
                        this.rawvalue = tb6;
                        this.kind = 15;
                    }
                }
            } else if (this.kind == 17) {
                if (this.valueType != 26) {
                    return null;
                }
                TaggedBytes tb7 = (TaggedBytes) this.rawvalue;
                String[] pair2 = PalmUtils.splitByChar(PalmUtils.decodeUtf8(tb7.data), ':');
                // With fewer than two parts nothing is fetched and the TaggedBytes moves on to
                // conversion with kind still 17.
                if (pair2.length >= 2) {
                    byte[] data8 = PalmUtils.loadStoredBytes(pair2[0], pair2[1]);
                    if (data8 == null) {
                        return null;
                    }
                    // The original sequence is kept so the conversion switch below still applies.
                    this.rawvalue = new TaggedBytes(tb7.sequence, data8);
                    this.kind = 15;
                }
            }
            // Conversion matches resolve step for step, so a change to one usually belongs in
            // both.
            if (!this.resolved) {
                if (this.valueType == 100) {
                    // "$" refers to another property, "&" to a linked graph, "@" to a string value
                    String raw = (String) this.rawvalue;
                    if (raw.startsWith("$")) {
                        Property prop5 = GameMidlet.mainCanvas.getContainer().getListener(raw.substring(1));
                        if (prop5 != null) {
                            this.rawvalue = prop5.resolveDeep();
                            this.resolved = true;
                        }
                    } else if (raw.startsWith("&")) {
                        String[] items = PalmUtils.splitByChar(raw.substring(1, raw.length()), '.');
                        if (items.length > 0) {
                            this.rawvalue = ComponentFactory.createLinkedGraph(this, GameMidlet.mainCanvas.getContainer().getListener(items[0]), items.length > 1 ? items[1].trim() : null);
                            this.valueType = 50;
                            this.resolved = true;
                        }
                    } else if (raw.startsWith("@")) {
                        StringValue result = GameMidlet.getMainCanvas().getContainer().getProperty(raw.substring(1));
                        if (result != null) {
                            this.rawvalue = result;
                            this.resolved = true;
                        }
                    }
                } else if (this.valueType == 50) {
                    this.rawvalue = ComponentFactory.createGeneralGraph(this, this.rawvalue);
                    this.resolved = true;
                } else if (this.valueType == 26) {
                    TaggedBytes tb8 = (TaggedBytes) this.rawvalue;
                    switch (tb8.sequence) {
                        case -1:
                        case 2:
                            this.resolved = true;
                            break;
                        case 0:
                            this.rawvalue = ComponentFactory.createImageGraph(this, this.rawvalue);
                            this.valueType = 50;
                            this.resolved = true;
                            break;
                        case 1:
                            this.rawvalue = loadImage(tb8);
                            this.valueType = 51;
                            this.resolved = true;
                            break;
                        case 10:
                            String str = PalmUtils.decodeUtf8(tb8.data);
                            if (str.startsWith("$")) {
                                Property prop6 = GameMidlet.mainCanvas.getContainer().getListener(str.substring(1));
                                if (prop6 != null) {
                                    Object o = prop6.resolveDeep();
                                    if (o != null && (o instanceof TaggedBytes)) {
                                        TaggedBytes tb4 = (TaggedBytes) o;
                                        if (tb4.sequence == -1) {
                                            this.rawvalue = ComponentFactory.createImageGraph(this, tb4);
                                            this.valueType = 50;
                                            this.resolved = true;
                                        }
                                    }
                                }
                            }
                            break;
                        case 11:
                            String str2 = PalmUtils.decodeUtf8(tb8.data);
                            if (str2.startsWith("$")) {
                                Property prop8 = GameMidlet.mainCanvas.getContainer().getListener(str2.substring(1));
                                if (prop8 != null) {
                                    Object o2 = prop8.resolveDeep();
                                    if (o2 != null && (o2 instanceof TaggedBytes)) {
                                        TaggedBytes tb2 = (TaggedBytes) o2;
                                        if (tb2.sequence == -1) {
                                            this.rawvalue = loadImage(tb2);
                                            this.valueType = 51;
                                            this.resolved = true;
                                        }
                                    }
                                }
                            }
                            break;
                        default:
                            this.resolved = true;
                            break;
                    }
                } else {
                    this.resolved = true;
                }
            }
            if (this.resolved) {
                return this.rawvalue;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
