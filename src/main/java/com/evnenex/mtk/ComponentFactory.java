/*
 * Turns parsed property definitions into configured TileLayer graphics, and turns numeric class
 * ids into UI control instances. Each of the three graph builders follows the same steps. It
 * creates a TileLayer, copies tileType from the property's state and sets a layerKind. It then
 * reads the property's '|'-separated attribute string in two passes: the first takes the per-frame
 * lists and nulls them out, and the second applies placement and size keys to whatever is left. It
 * calls initialize last. Exceptions are caught and logged, and the layer built so far is returned.
 */
package com.evnenex.mtk;

import com.evnenex.config.Logger;
import com.evnenex.config.PalmUtils;
import com.evnenex.core.TileLayer;
import com.evnenex.core2.Property;
import com.evnenex.core2.StringValue;
import com.evnenex.core2.TaggedBytes;
import com.evnenex.mtk.control.AudioPicker;
import com.evnenex.mtk.control.AutoScrollPanel;
import com.evnenex.mtk.control.BrowserView;
import com.evnenex.mtk.control.CountdownTimer;
import com.evnenex.mtk.control.DateTimeView;
import com.evnenex.mtk.control.FrameAnimation;
import com.evnenex.mtk.control.ImageBrowser;
import com.evnenex.mtk.control.MenuWheel;
import com.evnenex.mtk.control.PageListPanel;
import com.evnenex.mtk.control.RefreshHeader;
import com.evnenex.mtk.control.RichTextView;
import com.evnenex.mtk.control.ScrollBar;
import com.evnenex.mtk.control.ScrollLabel;
import com.evnenex.mtk.control.ScrollList;
import com.evnenex.mtk.control.ScrollableLayout;
import com.evnenex.mtk.control.SoundPlayer;
import com.evnenex.mtk.control.StageProgressBar;
import com.evnenex.mtk.control.TextButton;
import com.evnenex.mtk.control.TextField;
import com.evnenex.mtk.control.ToggleButton;
import com.evnenex.mtk.control.browser.CameraControl;
import com.evnenex.mtk.control.browser.MapControl;
import com.evnenex.mtk.control.auth.CmccLoginHost;
import com.evnenex.mtk.control.chat.ChatPanel;
import com.evnenex.mtk.control.ebook.DirectoryPanel2;
import com.evnenex.mtk.control.payment.PaymentController;
import com.evnenex.mtk.control.location.LocationService2;
import com.evnenex.mtk.control.f.VideoPlayer;
import com.evnenex.mtk.control.player.SlideBar;
import com.evnenex.mtk.control.qrcode.QrCodeCaptureView;
import com.evnenex.SceneManager;
import com.dalretra.android.GameActivity;

/**
 * Has no instance state: every member is static, and the only shared field is the logger that the
 * catch blocks write to.
 */
public final class ComponentFactory {
    private static Logger log = Logger.forTag("ComponentFactory");

    /**
     * Builds a layer of kind 9 whose parent is the TileLayer that refProp resolves to. Returns
     * null when refProp is null or does not resolve to a TileLayer. A non-null ifKey replaces all
     * per-frame attribute parsing with a single fixed fallback id. Placement keys are still
     * applied either way.
     */
    public static TileLayer createLinkedGraph(Property prop, Property refProp, String ifKey) {
        Object refValue;
        TileLayer graphic = null;
        if (refProp == null) {
            return null;
        }
        try {
            // The reference is resolved before any layer is allocated, so a missing or non-layer
            // target returns null with nothing registered.
            refValue = refProp.resolveDeep();
            if (refValue == null || !(refValue instanceof TileLayer)) {
                return null;
            }
            graphic = new TileLayer();
            graphic.tileType = prop.state;
            graphic.layerKind = (byte) 9;
            // Parent attachment and listener registration happen before any attribute parsing. If
            // parsing later throws, the returned layer is still attached and registered but
            // initialize has not run.
            graphic.setParent((TileLayer) refValue);
            refProp.addListener(graphic);
            // a fixed frame index overrides the state/frame/show attributes
            boolean ifEnabled = false;
            if (ifKey != null) {
                ifEnabled = true;
                // With a fixed key the index map has exactly one entry, 0, which points at the
                // single fallback id. For example, ifKey "5" gives indexMap [0] and fallback ids
                // [5]. A non-numeric ifKey throws NumberFormatException, which the outer catch
                // logs.
                graphic.indexMap = new byte[1];
                graphic.setFallbackIds(new int[]{Integer.parseInt(ifKey)});
            }
            if (prop.getAttributes() != null) {
                // Every entry is trimmed in place and matched through a lowercased copy. Keys are
                // therefore case-insensitive, and the values parsed here are lowercased too.
                String[] attrList = PalmUtils.splitByChar(prop.getAttributes(), '|');
                boolean hasIndexMap = false;
                int[] frameMapping = null;
                boolean[] visibility = null;
                for (int m = 0; m < attrList.length; m++) {
                    attrList[m] = attrList[m].trim();
                    String attrName = attrList[m].toLowerCase();
                    // When a fixed key is set, state, frame and show entries are never consumed.
                    // They reach the second pass, which matches none of them, so they have no
                    // effect.
                    if (!ifEnabled) {
                        boolean consumed = false;
                        String[] values;
                        if (attrName.startsWith("state=")) {
                            hasIndexMap = true;
                            // Each state token maps a digit or a name to an index from 0 to 3. An
                            // unrecognised token keeps the array default of 0. For example,
                            // "state=normal,select,foo" gives [0,2,0].
                            values = PalmUtils.splitByChar(attrName.substring("state=".length()), ',');
                            byte[] indexArr = new byte[values.length];
                            for (int n = 0; n < values.length; n++) {
                                String val_n = values[n].trim();
                                if (val_n.equalsIgnoreCase("0") || val_n.equalsIgnoreCase("normal")) {
                                    indexArr[n] = (byte) 0;
                                } else if (val_n.equalsIgnoreCase("1") || val_n.equalsIgnoreCase("focus")) {
                                    indexArr[n] = (byte) 1;
                                } else if (val_n.equalsIgnoreCase("2") || val_n.equalsIgnoreCase("select")) {
                                    indexArr[n] = (byte) 2;
                                } else if (val_n.equalsIgnoreCase("3") || val_n.equalsIgnoreCase("disable")) {
                                    indexArr[n] = (byte) 3;
                                }
                            }
                            graphic.indexMap = indexArr;
                            consumed = true;
                        } else if (attrName.startsWith("frame=")) {
                            // Frame numbers are parsed as plain integers and later handed to
                            // setFallbackIds. A non-numeric entry aborts the whole build through
                            // the outer catch.
                            values = PalmUtils.splitByChar(attrName.substring("frame=".length()), ',');
                            frameMapping = new int[values.length];
                            for (int i = 0; i < values.length; i++) {
                                frameMapping[i] = Integer.parseInt(values[i].trim());
                            }
                            consumed = true;
                        } else if (attrName.startsWith("show=")) {
                            values = PalmUtils.splitByChar(attrName.substring("show=".length()), ',');
                            // Any integer above zero counts as visible. For example, "show=1,0,2"
                            // gives [true,false,true].
                            visibility = new boolean[values.length];
                            for (int p = 0; p < values.length; p++) {
                                visibility[p] = Integer.parseInt(values[p].trim()) > 0;
                            }
                            consumed = true;
                        }
                        if (consumed) {
                            // Nulling a consumed entry is what keeps the second pass from seeing
                            // it again.
                            attrList[m] = null;
                        }
                    }
                }
                if (!ifEnabled) {
                    if (!hasIndexMap) {
                        // Without an explicit state list, the index map is the identity over the
                        // longer of the frame and show lists. For example, frame=4,7,9 with
                        // show=1,0 gives [0,1,2]. When both lists are absent the length is 0, and
                        // the map is set to null rather than left as an empty array.
                        int maxLen = Math.max(frameMapping == null ? 0 : frameMapping.length, visibility == null ? 0 : visibility.length);
                        graphic.indexMap = new byte[maxLen];
                        for (int i = 0; i < graphic.indexMap.length; i++) {
                            graphic.indexMap[i] = (byte) i;
                        }
                        if (graphic.indexMap.length == 0) {
                            graphic.indexMap = null;
                        }
                    }
                    if (frameMapping != null) {
                        graphic.setFallbackIds(frameMapping);
                    }
                    if (visibility != null) {
                        graphic.setFrameVisible(visibility);
                    }
                }
                // The second pass handles only the entries the first pass left non-null. Keys it
                // does not recognise are ignored without error.
                for (int m = 0; m < attrList.length; m++) {
                    if (attrList[m] != null) {
                        String attrName = attrList[m].toLowerCase();
                        String[] values;
                        if (attrName.startsWith("z=")) {
                            graphic.anchorX = Integer.parseInt(attrName.substring("z=".length()));
                        } else if (attrName.startsWith("pos=")) {
                            // pos= needs two comma-separated values read by parsePercent. With
                            // fewer than two, the array index throws and the outer catch ends the
                            // build before initialize runs.
                            values = PalmUtils.splitByChar(attrName.substring("pos=".length()), ',');
                            graphic.offsetX = PalmUtils.parsePercent(values[0]);
                            graphic.offsetY = PalmUtils.parsePercent(values[1]);
                        } else if (attrName.startsWith("cell=")) {
                            values = PalmUtils.splitByChar(attrName.substring("cell=".length()), ',');
                            // Unlike pos, repeat and scale, cell sizes are parsed as plain
                            // integers, so a percentage form would fail here.
                            graphic.setFrameSize(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()));
                        } else if (attrName.startsWith("anchor=")) {
                            graphic.frameDelay = PalmUtils.parseIntValue(attrName.substring("anchor=".length()));
                        } else if (attrName.startsWith("repeat=")) {
                            // This builder always sets kind 9, so the kind check always passes and
                            // repeat is always applied.
                            if (graphic.layerKind == (byte) 8 || graphic.layerKind == (byte) 9) {
                                String[] stepValues = PalmUtils.splitByChar(attrName.substring("repeat=".length()), ',');
                                graphic.stepX = PalmUtils.parsePercent(stepValues[0]);
                                graphic.stepY = PalmUtils.parsePercent(stepValues[1]);
                            }
                        } else if (attrName.startsWith("scale=")) {
                            values = PalmUtils.splitByChar(attrName.substring("scale=".length()), ',');
                            graphic.frameWidth = PalmUtils.parsePercent(values[0]);
                            graphic.frameHeight = PalmUtils.parsePercent(values[1]);
                        }
                    }
                }
            }
            // initialize runs only after every attribute has been applied. Any exception earlier
            // in the try skips it.
            graphic.initialize();
        } catch (Exception ex) {
            log.debug("Error while createImageGraph : " + prop.state);
            ex.printStackTrace();
            GameActivity.printException(ex);
        }
        return graphic;
    }

    /**
     * Builds a layer only when the property's valueType is 50. In that case data must be a String
     * array: element 0 holds the layer kind as a number, and element 1 holds a comma-separated
     * parameter string whose meaning depends on that kind. For other value types no layer is
     * created inside the branch.
     */
    public static TileLayer createGeneralGraph(Property prop, Object data) {
        TileLayer graphic = null;
        try {
            if (prop.valueType == 50) {
                String ps;
                String[] sdata = (String[]) data;
                graphic = new TileLayer();
                graphic.tileType = prop.state;
                // The kind is narrowed to a byte, so values above 127 wrap. For example, "200"
                // becomes -56, which matches no case below.
                graphic.layerKind = (byte) Integer.parseInt(sdata[0]);
                if (sdata[1] != null) {
                    switch (graphic.layerKind) {
                        case (byte) 0:
                        case (byte) 2:
                        case (byte) 3:
                            ps = sdata[1];
                            String[] parms = PalmUtils.splitByChar(ps, ',');
                            // Kinds 0, 2 and 3 need at least four parameters: offsets, then frame
                            // size. With fewer, the parameters are skipped and the fields keep
                            // their defaults.
                            if (parms != null && parms.length >= 4) {
                                graphic.offsetX = PalmUtils.parsePercent(parms[0]);
                                graphic.offsetY = PalmUtils.parsePercent(parms[1]);
                                graphic.setFrameSize(PalmUtils.parsePercent(parms[2]), PalmUtils.parsePercent(parms[3]));
                            }
                            break;
                        case (byte) 1:
                        case (byte) 6:
                            // Kinds 1 and 6 take the whole parameter string as an animation name,
                            // with no splitting.
                            graphic.setAnimationName(sdata[1]);
                            break;
                        case (byte) 4:
                        case (byte) 5:
                            ps = sdata[1];
                            String[] gdef = PalmUtils.splitByChar(ps, ',');
                            // Kinds 4 and 5 need six parameters: the same four as kinds 0, 2 and
                            // 3, plus two span values. With fewer than six, nothing from the
                            // string is applied.
                            if (gdef != null && gdef.length >= 6) {
                                graphic.offsetX = PalmUtils.parsePercent(gdef[0]);
                                graphic.offsetY = PalmUtils.parsePercent(gdef[1]);
                                graphic.setFrameSize(PalmUtils.parsePercent(gdef[2]), PalmUtils.parsePercent(gdef[3]));
                                graphic.spanX = PalmUtils.parsePercent(gdef[4]);
                                graphic.spanY = PalmUtils.parsePercent(gdef[5]);
                            }
                            break;
                        default:
                            break;
                    }
                }
                // This builder's attribute set differs from the image builders: it reads color,
                // outcolor and stroke lists, and it has no frame, cell, repeat or scale keys.
                if (prop.getAttributes() != null) {
                    int i;
                    String[] pa = PalmUtils.splitByChar(prop.getAttributes(), '|');
                    boolean hasIndexMap = false;
                    int[] frameMapping = null;
                    StringValue[] colorMap = null;
                    StringValue[] colorMap2 = null;
                    boolean[] visibility = null;
                    for (i = 0; i < pa.length; i++) {
                        pa[i] = pa[i].trim();
                        String attrName = pa[i].toLowerCase();
                        boolean consumed = false;
                        String[] values;
                        if (attrName.startsWith("state=")) {
                            hasIndexMap = true;
                            values = PalmUtils.splitByChar(attrName.substring("state=".length()), ',');
                            byte[] indexArr = new byte[values.length];
                            for (int n = 0; n < values.length; n++) {
                                String val_n = values[n].trim();
                                if (val_n.equalsIgnoreCase("0") || val_n.equalsIgnoreCase("normal")) {
                                    indexArr[n] = (byte) 0;
                                } else if (val_n.equalsIgnoreCase("1") || val_n.equalsIgnoreCase("focus")) {
                                    indexArr[n] = (byte) 1;
                                } else if (val_n.equalsIgnoreCase("2") || val_n.equalsIgnoreCase("select")) {
                                    indexArr[n] = (byte) 2;
                                } else if (val_n.equalsIgnoreCase("3") || val_n.equalsIgnoreCase("disable")) {
                                    indexArr[n] = (byte) 3;
                                }
                            }
                            graphic.indexMap = indexArr;
                            consumed = true;
                        } else if (attrName.startsWith("color=")) {
                            // The color value is cut from the trimmed original entry rather than
                            // the lowercased copy, so each name keeps its case when passed to
                            // resolveProperty.
                            values = PalmUtils.splitByChar(pa[i].substring("color=".length()), ',');
                            colorMap = new StringValue[values.length];
                            for (int j = 0; j < values.length; j++) {
                                colorMap[j] = PalmUtils.resolveProperty(values[j].trim());
                            }
                            consumed = true;
                        } else if (attrName.startsWith("outcolor=")) {
                            // outcolor follows the same rules as color. Its resolved values are
                            // kept in a separate list that is applied after the color list.
                            values = PalmUtils.splitByChar(pa[i].substring("outcolor=".length()), ',');
                            colorMap2 = new StringValue[values.length];
                            for (int k = 0; k < values.length; k++) {
                                colorMap2[k] = PalmUtils.resolveProperty(values[k].trim());
                            }
                            consumed = true;
                        } else if (attrName.startsWith("show=")) {
                            values = PalmUtils.splitByChar(attrName.substring("show=".length()), ',');
                            visibility = new boolean[values.length];
                            for (int m = 0; m < values.length; m++) {
                                visibility[m] = Integer.parseInt(values[m].trim()) > 0;
                            }
                            consumed = true;
                        } else if (attrName.startsWith("stroke=")) {
                            values = PalmUtils.splitByChar(attrName.substring("stroke=".length()), ',');
                            // Stroke numbers are parsed as integers and later passed to
                            // setFrameOrder, not to setFallbackIds as frame numbers are in the
                            // image builders.
                            frameMapping = new int[values.length];
                            for (int p = 0; p < values.length; p++) {
                                frameMapping[p] = Integer.parseInt(values[p].trim());
                            }
                            consumed = true;
                        }
                        if (consumed) {
                            pa[i] = null;
                        }
                    }
                    if (!hasIndexMap) {
                        // The default identity map here is sized by the color and show lists; the
                        // stroke list does not affect its length. For example, color=a,b,c gives
                        // [0,1,2]. Unlike the image builders, a zero-length map is kept as an
                        // empty array instead of being set to null.
                        int maxLen = Math.max(colorMap == null ? 0 : colorMap.length, visibility == null ? 0 : visibility.length);
                        graphic.indexMap = new byte[maxLen];
                        for (i = 0; i < graphic.indexMap.length; i++) {
                            graphic.indexMap[i] = (byte) i;
                        }
                    }
                    if (colorMap != null) {
                        // setChildLayers is called before appendChildLayers, and the visibility
                        // and frame order are applied only after both.
                        graphic.setChildLayers(colorMap);
                    }
                    if (colorMap2 != null) {
                        graphic.appendChildLayers(colorMap2);
                    }
                    if (visibility != null) {
                        graphic.setFrameVisible(visibility);
                    }
                    if (frameMapping != null) {
                        graphic.setFrameOrder(frameMapping);
                    }
                    for (i = 0; i < pa.length; i++) {
                        if (pa[i] != null) {
                            String attrName = pa[i].toLowerCase();
                            String[] values;
                            if (attrName.startsWith("z=")) {
                                // Here the z value is trimmed after its prefix, so a space after
                                // the equals sign is accepted.
                                graphic.anchorX = Integer.parseInt(attrName.substring("z=".length()).trim());
                            } else if (attrName.startsWith("pos=")) {
                                // pos= is honoured only for kinds 1 and 6, which carry a name
                                // instead of offsets in their parameter string. Other kinds take
                                // their offsets from that string and ignore this key.
                                if (graphic.layerKind == (byte) 1 || graphic.layerKind == (byte) 6) {
                                    values = PalmUtils.splitByChar(attrName.substring("pos=".length()), ',');
                                    graphic.offsetX = PalmUtils.parsePercent(values[0]);
                                    graphic.offsetY = PalmUtils.parsePercent(values[1]);
                                }
                            } else if (attrName.startsWith("anchor=")) {
                                graphic.frameDelay = PalmUtils.parseIntValue(attrName.substring("anchor=".length()).trim());
                            } else if (attrName.startsWith("font=")) {
                                // The font value is compared after lowercasing and trimming, so
                                // "Small", " 8" and "small" all select the same tile set.
                                attrName = attrName.substring("font=".length()).trim();
                                // anything other than small or large falls back to the medium font
                                graphic.setTileSet(attrName.equalsIgnoreCase("8") || attrName.equalsIgnoreCase("small")
                                        ? UiComponent.mainScreen
                                        : attrName.equalsIgnoreCase("16") || attrName.equalsIgnoreCase("large")
                                                ? UiComponent.currentScreen : UiComponent.overlayScreen);
                            }
                        }
                    }
                }
            }
            // initialize runs once after the kind-specific parameters and all attributes have been
            // applied.
            graphic.initialize();
        } catch (Exception ex) {
            log.debug("Error while createGeneralGraph : " + prop.state);
            ex.printStackTrace();
            GameActivity.printException(ex);
        }
        return graphic;
    }

    /**
     * Maps a numeric class id to a new control built with the given name. Each call creates a
     * fresh instance. Ids missing from the switch, such as 5, 6, 7 or 10, fall back to a plain
     * UiComponent, exactly as id 0 does, so no id is rejected.
     */
    public static UiComponent createControl(String name, int clazzId) {
        UiComponent control;
        switch (clazzId) {
            case 0:
                control = new UiComponent(name);
                break;
            case 1:
                control = new TextField(name);
                break;
            case 2:
                control = new TextButton(name);
                break;
            case 3:
                control = new ScrollLabel(name);
                break;
            case 4:
                control = new ScrollableLayout(name);
                break;
            case 8:
                control = new ScrollList(name);
                break;
            case 9:
                control = new SlideBar(name);
                break;
            case 11:
                control = new FrameAnimation(name);
                break;
            case 17:
                control = new ChatPanel(name);
                break;
            case 21:
                control = new ScrollBar(name);
                break;
            case 22:
                control = new AutoScrollPanel(name);
                break;
            case 23:
                control = new MenuWheel(name);
                break;
            case 24:
                control = new CountdownTimer(name);
                break;
            case 25:
                control = new StageProgressBar(name);
                break;
            case 26:
                control = new PageListPanel(name);
                break;
            case 27:
                control = new ImageBrowser(name);
                break;
            case 28:
                control = new SoundPlayer(name);
                break;
            case 29:
                control = new CameraControl(name);
                break;
            case 30:
                control = new VideoPlayer(name);
                break;
            case 31:
                control = new ToggleButton(name);
                break;
            case 32:
                control = new BrowserView(name);
                break;
            case 33:
                control = new DateTimeView(name);
                break;
            case 35:
                control = new AudioPicker(name);
                break;
            case 36:
                control = new MapControl(name);
                break;
            case 37:
                control = new CmccLoginHost(name);
                break;
            case 38:
                control = new LocationService2(name);
                break;
            case 41:
                control = new PaymentController(name);
                break;
            case 42:
                control = new QrCodeCaptureView(name);
                break;
            case 43:
                control = new RefreshHeader(name);
                break;
            case 45:
                control = new RichTextView(name);
                break;
            case 48:
                control = new DirectoryPanel2(name);
                break;
            default:
                control = new UiComponent(name);
                break;
        }
        return control;
    }

    /**
     * Builds a layer of kind 8 from a TaggedBytes payload: the label becomes tileName and the
     * bytes become tileData. It also accepts a default= key that links a fallback layer found
     * through the scene manager. Data of any other type builds no layer inside the branch.
     */
    public static TileLayer createImageGraph(Property prop, Object data) {
        TileLayer graphic = null;
        try {
            if (data instanceof TaggedBytes) {
                TaggedBytes dat = (TaggedBytes) data;
                // The layer is still built when the bytes are null but the property has a default
                // value; tileData is then null. It returns null only when both are absent.
                if (dat.data == null && prop.getDefaultValue() == null) {
                    return null;
                }
                graphic = new TileLayer();
                graphic.tileType = prop.state;
                graphic.layerKind = (byte) 8;
                graphic.tileName = dat.label;
                graphic.tileData = dat.data;
                if (prop.getAttributes() != null) {
                    int i;
                    String[] pa = PalmUtils.splitByChar(prop.getAttributes(), '|');
                    boolean hasIndexMap = false;
                    int[] frameMapping = null;
                    boolean[] visibility = null;
                    for (i = 0; i < pa.length; i++) {
                        pa[i] = pa[i].trim();
                        String attrName = pa[i].toLowerCase();
                        boolean consumed = false;
                        String[] values;
                        if (attrName.startsWith("state=")) {
                            // Unlike the linked builder, this one sets hasIndexMap after storing
                            // the array. The result is the same: an explicit state list suppresses
                            // the identity map.
                            values = PalmUtils.splitByChar(attrName.substring("state=".length()), ',');
                            byte[] indexArr = new byte[values.length];
                            for (int n = 0; n < values.length; n++) {
                                String val_n = values[n].trim();
                                if (val_n.equalsIgnoreCase("0") || val_n.equalsIgnoreCase("normal")) {
                                    indexArr[n] = (byte) 0;
                                } else if (val_n.equalsIgnoreCase("1") || val_n.equalsIgnoreCase("focus")) {
                                    indexArr[n] = (byte) 1;
                                } else if (val_n.equalsIgnoreCase("2") || val_n.equalsIgnoreCase("select")) {
                                    indexArr[n] = (byte) 2;
                                } else if (val_n.equalsIgnoreCase("3") || val_n.equalsIgnoreCase("disable")) {
                                    indexArr[n] = (byte) 3;
                                }
                            }
                            graphic.indexMap = indexArr;
                            hasIndexMap = true;
                            consumed = true;
                        } else if (attrName.startsWith("frame=")) {
                            values = PalmUtils.splitByChar(attrName.substring("frame=".length()), ',');
                            frameMapping = new int[values.length];
                            for (int i2 = 0; i2 < values.length; i2++) {
                                frameMapping[i2] = Integer.parseInt(values[i2].trim());
                            }
                            consumed = true;
                        } else if (attrName.startsWith("show=")) {
                            values = PalmUtils.splitByChar(attrName.substring("show=".length()), ',');
                            visibility = new boolean[values.length];
                            for (int p = 0; p < values.length; p++) {
                                visibility[p] = Integer.parseInt(values[p].trim()) > 0;
                            }
                            consumed = true;
                        } else if (attrName.startsWith("default=")) {
                            // The lookup key is cut from the original-case entry. A missing
                            // property, or one that does not resolve to a TileLayer, is ignored
                            // without error, but the entry still counts as consumed.
                            Property prop2 = SceneManager.getInstance().getListener(pa[i].substring("default=".length()));
                            if (prop2 != null) {
                                Object ref = prop2.resolveDeep();
                                if (ref != null && ref instanceof TileLayer) {
                                    graphic.setFallbackLayer((TileLayer) ref);
                                }
                            }
                            consumed = true;
                        }
                        if (consumed) {
                            pa[i] = null;
                        }
                    }
                    if (!hasIndexMap) {
                        // This uses the same identity rule as the linked builder. For example,
                        // show=1,1 with no frame list gives [0,1], and with neither list the map
                        // ends up null.
                        graphic.indexMap = new byte[Math.max(frameMapping == null ? 0 : frameMapping.length, visibility == null ? 0 : visibility.length)];
                        for (i = 0; i < graphic.indexMap.length; i++) {
                            graphic.indexMap[i] = (byte) i;
                        }
                        if (graphic.indexMap.length == 0) {
                            graphic.indexMap = null;
                        }
                    }
                    if (frameMapping != null) {
                        graphic.setFallbackIds(frameMapping);
                    }
                    if (visibility != null) {
                        graphic.setFrameVisible(visibility);
                    }
                    for (i = 0; i < pa.length; i++) {
                        if (pa[i] != null) {
                            String attrName = pa[i].toLowerCase();
                            String[] values;
                            if (attrName.startsWith("z=")) {
                                graphic.anchorX = Integer.parseInt(attrName.substring("z=".length()));
                            } else if (attrName.startsWith("pos=")) {
                                values = PalmUtils.splitByChar(attrName.substring("pos=".length()), ',');
                                graphic.offsetX = PalmUtils.parsePercent(values[0]);
                                graphic.offsetY = PalmUtils.parsePercent(values[1]);
                            } else if (attrName.startsWith("cell=")) {
                                values = PalmUtils.splitByChar(attrName.substring("cell=".length()), ',');
                                graphic.setFrameSize(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()));
                            } else if (attrName.startsWith("anchor=")) {
                                graphic.frameDelay = PalmUtils.parseIntValue(attrName.substring("anchor=".length()));
                            } else if (attrName.startsWith("repeat=")) {
                                // This builder always sets kind 8, so repeat steps are always
                                // applied here.
                                if (graphic.layerKind == (byte) 8 || graphic.layerKind == (byte) 9) {
                                    String[] repeat = PalmUtils.splitByChar(attrName.substring("repeat=".length()), ',');
                                    graphic.stepX = PalmUtils.parsePercent(repeat[0]);
                                    graphic.stepY = PalmUtils.parsePercent(repeat[1]);
                                }
                            } else if (attrName.startsWith("scale=")) {
                                values = PalmUtils.splitByChar(attrName.substring("scale=".length()), ',');
                                graphic.frameWidth = PalmUtils.parsePercent(values[0]);
                                graphic.frameHeight = PalmUtils.parsePercent(values[1]);
                            }
                        }
                    }
                }
            }
            // initialize runs after the payload, any fallback layer and all attributes are in
            // place.
            graphic.initialize();
        } catch (Exception ex) {
            log.debug("Error while createImageGraph : " + prop.state);
            ex.printStackTrace();
            GameActivity.printException(ex);
        }
        return graphic;
    }
}
