/*
 * Converts between the byte frames exchanged with the server and in-memory StateBag objects, and
 * applies a decoded UI description to live components. decode splits an incoming frame into
 * header, variable, style and component sections, inflating a compressed body first. It registers
 * header functions and variables with the main container, registers style groups, and builds
 * components through a per-type reuse pool; applyVariables and applyProperty then set their
 * fields. encode and buildHeaderOnly work the other way: they serialise a StateBag's attributes
 * after fillHeaders has added session, device and cookie entries, then transform the payload and
 * stamp a digest and a length. updateComponents and removeComponents edit an already decoded,
 * uncompressed frame by byte offsets, using readVariableInfo and readBodyInfo to find each entry's
 * span, while the sequence counters, the component pool with its reference count and the cached
 * socket header are static state shared by all calls.
 */
package com.evnenex.core2;

import com.evnenex.config.Logger;
import com.evnenex.config.PalmUtils;
import com.evnenex.core.GameConfig;
import com.evnenex.core.LookupTables;
import com.evnenex.core.TileLayer;
import com.evnenex.GameMidlet;
import com.evnenex.MainCanvas;
import com.evnenex.cache.EvnenexCache;
import com.evnenex.cache.UiCache;
import com.evnenex.mtk.ComponentFactory;
import com.evnenex.mtk.UiComponent;
import com.evnenex.mtk.control.RefreshHeader;
import com.evnenex.mtk.control.ScrollBar;
import com.evnenex.mtk.control.SoundPlayer;
import com.evnenex.mtk.control.DateTimeView;
import com.evnenex.mtk.control.CountdownTimer;
import com.evnenex.mtk.control.BrowserView;
import com.evnenex.mtk.control.AutoScrollPanel;
import com.evnenex.mtk.control.TextButton;
import com.evnenex.mtk.control.ToggleButton;
import com.evnenex.mtk.control.MenuWheel;
import com.evnenex.mtk.control.ImageBrowser;
import com.evnenex.mtk.control.TextField;
import com.evnenex.mtk.control.ScrollLabel;
import com.evnenex.mtk.control.PageListPanel;
import com.evnenex.mtk.control.ScrollableLayout;
import com.evnenex.mtk.control.StageProgressBar;
import com.evnenex.mtk.control.ScrollList;
import com.evnenex.mtk.control.RichTextView;
import com.evnenex.mtk.control.FrameAnimation;
import com.evnenex.mtk.control.chat.ChatPanel;
import com.evnenex.mtk.control.browser.CameraControl;
import com.evnenex.mtk.control.browser.MapControl;
import com.evnenex.mtk.control.ebook.EbookScreen;
import com.evnenex.mtk.control.location.LocationService2;
import com.evnenex.mtk.control.qrcode.QrCodeCaptureView;
import com.evnenex.mtk.control.player.SlideBar;
import com.evnenex.mtk.control.f.VideoPlayer;
import com.evnenex.SceneManager;
import com.evnenex.util.GZip;
import com.dalretra.android.GameActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public final class GmlCodec {
	/**
	 * Logger used for every debug trace in this class, including per-section timing and
	 * per-component names during decode.
	 */
	private static Logger log = Logger.forTag("ProtocolTranslator");
	/**
	 * Counter behind _sys_seq_id: nextSeqId pre-increments it, and fillHeaders resets it to 0
	 * before a full login block, so that request carries 1.
	 */
	private static long lastSeqId=0;
	/**
	 * Counter for nextSeqNum. It wraps from Integer.MAX_VALUE back to 1, so once advanced it never
	 * holds 0 or a negative value.
	 */
	private static int seqNum=0;
	/** 随机数生成器 */
	private static Random random = new Random(System.currentTimeMillis());
	/**
	 * Computes the keyed digest that encode writes into the reserved bytes of every request frame.
	 */
	private static MD5 cache = new MD5();
	
	/**
	 * decode clears this table and sets it back to null once the component section has been
	 * parsed.
	 */
	protected static Hashtable pending = null;
	/**
	 * Set by fillHeaders on each full login block to the UI cache's keys-with-versions string,
	 * which is also sent as _sys_rms_ui.
	 */
	public static String rmsUi = "";	// rms中的ui列表
	
	/**
	 * Reuse pool of prebuilt components, one Vector per component type. preallocatePool creates it
	 * with 49 slots, so a type number indexes it directly and must stay below 49.
	 */
	private static Vector[] componentPool = null;
	/**
	 * Reference count checked by releasePool: a decrement that reaches 0 empties every pooled
	 * vector. clearComponentPool resets it to 0.
	 */
	private static int poolRefCount = 0;
	
	// SOCKET 协议响应 header
	private static byte[] socketHeader = null;

	/**
	 * 获取变量段起始位置
	 * @param bag gml对象
	 * @return 变量段起始位置
	 */
	private static int getVariableOffset(StateBag bag) {
		// Returns the index of the 4-byte length that opens the variable section. The fixed frame
		// header is 13 bytes plus the name length stored at data[12], followed by the header
		// section as a length int and that many bytes. Example: nameLen 5 and headLen 40 give 5 +
		// 13 + 4 + 40 = 62. A compressed frame (data[11] == 1) returns -1, because its sections
		// sit inside the packed body and cannot be walked.
		if (bag == null)	return -1;
		byte[] data = bag.data;
		if (data[11] == 1)	return -1;	// 压缩了，没法判断
		DataInputStream dis = null;
		int offset = 0;
		try {
			dis = new DataInputStream(new ByteArrayInputStream(data));
			// skip on a ByteArrayInputStream moves exactly the requested distance when enough
			// bytes remain, so the stream and the running offset stay in step.
			dis.skip(data[12] + 13);	// nameLen + 13字节帧头
			offset += data[12] + 13;
			int headLen = dis.readInt();
			offset += 4;
			if (headLen > 0) {
				offset += headLen;
				dis.skip(headLen);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return offset;
	}
	
	/**
	 * 获取组件段起始位置
	 * @param bag gml对象
	 * @return 组件段起始位置
	 */
	private static int getBodyOffset(StateBag bag) {
		// Walks the same layout as getVariableOffset and also skips the variable and style
		// sections, each a 4-byte length plus payload, so the result indexes the component
		// section's length int. Example: nameLen 5, head 40, variables 100, styles 0 give 18 + 44
		// + 104 + 4 = 170. Any read failure returns -1, and every caller treats -1 as "cannot
		// edit".
		if (bag == null)	return -1;
		byte[] data = bag.data;
		if (data[11] == 1)	return -1;	// 压缩了，没法判断
		DataInputStream dis = null;
		int offset = 0;
		try {
			dis = new DataInputStream(new ByteArrayInputStream(data));
			dis.skip(data[12] + 13);	// nameLen + 13字节帧头
			offset += data[12] + 13;
			int headLen = dis.readInt();
			offset += 4;
			if (headLen > 0) {
				offset += headLen;
				dis.skip(headLen);
			}
			int varLen = dis.readInt();
			offset += 4;
			if (varLen > 0) {
				offset += varLen;
				dis.skip(varLen);
			}
			int cssLen = dis.readInt();
			offset += 4;
			if (cssLen > 0) {
				offset += cssLen;
				dis.skip(cssLen);
			}
		} catch (Exception e) {
			e.printStackTrace();
			offset = -1;
		} finally{
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return offset;
	}

	/**
	 * 读取变量相关信息
	 * @param data 相应的数据
	 * @param vars 用于保存变量名
	 * @param sizes 用于保存变量位置
	 * @return 成功返回 true
	 */
	private static boolean readVariableInfo(byte[] data, Vector vars, Vector sizes) {
		// Reads a variable section, which is a short count followed by variables in readVariable's
		// layout. It records each name, plus one int[] of start offsets with an extra end offset,
		// so variable i occupies bytes vec[i] up to vec[i+1]. Example: two variables of 20 and 30
		// bytes give vec = {2, 22, 52}. A null name is stored as an empty string so that indexes
		// in names and offsets line up.
		if (data == null)	return false;
		if (vars != null) {
			vars.clear();
		}
		if (sizes != null) {
			sizes.clear();
		}
		DataInputStream dis = null;
		int[] size = null;
		int[] vec = null;
		try {
			size = new int[1];	// 保存属性数据长度
			dis = new DataInputStream(new ByteArrayInputStream(data));
			short varcnt = dis.readShort();	// 读取变量个数
			// The extra slot holds the end of the last variable, which the merge code uses as the
			// upper bound when copying that variable.
			vec = new int[varcnt + 1];	// 保存变量数据位置
			int seek = 0;	// 读取流偏移量
			seek += 2;	// 变量个数short
			Property var;

			// 读取变量信息
			int i = 0;
			for(; i < varcnt; i++) {
				// readVariable leaves the total bytes it consumed in size[0], and the loop adds
				// that to seek to get the next start.
				vec[i] = seek;
				var = readVariable(dis, size);
				// 保存变量名
				if (var.name != null) {
					vars.add(var.name);
				} else {
					vars.add("");
				}
				seek += size[0];
			}
			vec[i] = seek;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The offset table is added in finally. Whenever the count was read, sizes therefore
			// ends with exactly one int[], which callers take with get(0).
			if (sizes != null && vec != null) {
				sizes.add(vec);
			}
		}

		return true;
	}

	/**
	 * 读取组件相关信息
	 * @param data 相应的数据
	 * @param comps 用于保存组件名
	 * @param types 用于保存组件类型
	 * @param sizes 用于保存组件位置
	 * @return 成功返回 true
	 */
	private static boolean readBodyInfo(byte[] data, Vector comps, Vector types, Vector sizes) {
		// Walks a component section without building any component: a UTF-16 package name, a short
		// count, then per component its name, type short, kind byte, style mode byte, property
		// list and event list. comps gets each declared name. types gets the string value of the
		// component's state-1 property, not the numeric type. sizes gets one int[] of start
		// offsets plus an end offset, as readVariableInfo produces. Every read adds its byte count
		// to pos, so the offsets index the raw buffer.
		if (data == null)	return false;
		if (comps != null) {
			comps.clear();
		}
		if (sizes != null) {
			sizes.clear();
		}
		if (types != null) {
			types.clear();
		}
		DataInputStream dis = null;
		int[] size = null;
		int[] vec = null;
		try {
			size = new int[1];	// 保存属性数据长度
			dis = new DataInputStream(new ByteArrayInputStream(data));
			int pos = 0;	// 读取流偏移量
			String name = PalmUtils.readUtf16String(dis, size);	// 读取包裹名
			pos += size[0];
			int componentCount = PalmUtils.readShortSafe(dis);	// 读取组件个数
			
			log.debug("------------->> Component count="+componentCount+"<< -------------");
			
			vec = new int[componentCount + 1];	// 保存组件数据位置
			pos += 2;	// short
			Property comp;
			int j = 0, k = 0;
			
			for( ; j < componentCount; j ++) {
				// A component's span starts at its name, so copying vec[j] up to vec[j+1] moves
				// the whole component including its properties and events.
				vec[j] = pos;
				
				name = PalmUtils.readUtf16String(dis, size);	// 组件名
				pos += size[0];
				
				log.debug("compName : " + name);

				// 保存组件名
				if (comps != null) {
					comps.add(name);
				}

				// These reads only advance the stream and pos. k is reused for each of them and
				// ends holding the property count.
				k = PalmUtils.readShortSafe(dis);	// 组件类型
				pos += 2;
				k = PalmUtils.readByteSafe(dis);	// 组件类别
				pos += 1;
				k = PalmUtils.readByteSafe(dis);	// 样式模式
				pos += 1;
				k = PalmUtils.readShortSafe(dis);	// 属性个数
				pos += 2;
				
				String styleType = null;	// 名称属性
				
				for(int i=0; i < k; i ++) {
					comp = readComponent(dis, size);
					pos += size[0];
					
					// Property state 1 carries the component's name string and is the only
					// property value kept here. Without one, styleType stays null and an empty
					// string is stored below.
					if (comp != null && comp.state > 0) {
						Object ob = comp.resolve();
						
						switch (comp.state) {
						case 1:	// 名称
							styleType = PalmUtils.toStringOr(ob, null);
							break;
						}
					}
				}

				// 保存组件类型
				if (types != null) {
					if (styleType != null) {
						types.add(styleType);
					} else {
						types.add("");
					}
				}
				
				// Each event is two length-prefixed strings, a name and a script. Both are read
				// only so their sizes can be added to pos.
				k = PalmUtils.readShortSafe(dis);	// 包含的事件处理个数
				pos += 2;
				
				if (k > 0) {
					// 读取绑定事件
					for(int i=0; i < k; i ++) {
						// 事件名称
						name = PalmUtils.readPrefixedUtf(dis, size);
						pos += size[0];

						// 脚本
						name = PalmUtils.readPrefixedUtf(dis, size);
						pos += size[0];
					}
				}
			}
			vec[j] = pos;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (sizes != null && vec != null) {
				sizes.add(vec);
			}
		}

		return true;
	}

	/**
	 * 更新变量段信息
	 * @param oldDatas 原数据
	 * @param vars 原数据变量名
	 * @param sizes 原数据变量位置信息
	 * @param newDatas 新数据
	 * @param newVars 新数据变量名
	 * @param newSizes 新数据变量位置信息
	 * @return 新变量段字节数组
	 */
	private static byte[] mergeVariables(byte[] oldDatas, Vector vars, int[] sizes, byte[] newDatas, Vector newVars, int[] newSizes) {
		// Builds a new variable section from two parsed ones. Every entry of the first set is kept
		// in order, except that an entry whose non-empty name also appears in the second set is
		// replaced by the second set's bytes. Second-set entries not used as replacements are then
		// appended. Example: first [a, b] and second [b, c] give a from the first set, then b and
		// c from the second, with count 3. Returns null on any failure.
		DataOutputStream dos = null;
		byte[] ret = null;
		try {
			// 组新的变量段
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			dos = new DataOutputStream(bao);	// 保存结果集
			dos.writeShort(0);	// 保留位置
			int count = 0;
			
			Vector added = new Vector();	// 保存已合并的变量位置
			String var = null;	// 变量名
			int index = 0;	// 新变量集中位置
			for(int i=0; i<vars.size(); i++) {
				var = (String) vars.get(i);	// 原变量名
				// A variable with no name was stored as an empty string, so it is never matched
				// and is always copied from the first set.
				if (newVars.contains(var) && !var.equals("")) {
					// 新集合中包含原变量，使用新变量(合并)
					index = newVars.indexOf(var);
					dos.write(newDatas, newSizes[index], newSizes[index + 1] - newSizes[index]);
					// 保证新变量不再被添加
					added.add(Integer.valueOf(index));
					log.debug("update: " + var);
				} else {
					// 不需要合并，直接使用原变量
					dos.write(oldDatas, sizes[i], sizes[i + 1] - sizes[i]);
				}
				count ++;
			}
			// 添加新变量
			for(int j=0; j<newVars.size(); j++) {
				// added holds Integer indexes and contains(j) autoboxes j, so an entry already
				// written as a replacement is not appended a second time.
				if (!added.contains(j)) {
					dos.write(newDatas, newSizes[j], newSizes[j + 1] - newSizes[j]);
					log.debug("add: " + (String) newVars.get(j));
					count ++;
				}
			}
			added.clear(); // 清理

			// 写入变量个数
			ret = bao.toByteArray();
			// The real count overwrites the two-byte placeholder written at the start, high byte
			// first. Example: 300 becomes bytes 0x01, 0x2C.
			ret[0] = (byte) ((count >> 8) & 0xFF);	// 变量个数高位
			ret[1] = (byte) ((count >> 0) & 0xFF);	// 变量个数低位
			log.debug("new variable count= " + count);
		} catch (Exception e) {
			e.printStackTrace();
			ret = null;
		} finally {
			if (dos != null) {
				try {
					dos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return ret;
	}

	/**
	 * 合并组件段信息
	 * @param oldDatas 原数据包
	 * @param comps 原包组件信息
	 * @param sizes 原组件位置信息
	 * @param newDatas 另外存在的数据包
	 * @param newVars 另外存在的数据包组件信息
	 * @param newSizes 另外存在的数据包组件位置信息
	 * @return 新数据包
	 */
	private static byte[] removeVariables(byte[] oldDatas, Vector comps, int[] sizes, byte[] newDatas, Vector newVars, int[] newSizes) {
		// Merges two component sections in the same way mergeVariables merges variables. The first
		// section's prefix up to its count (the package name) is copied. Each of its components is
		// kept, or replaced by the component of the same declared name from the second section.
		// Unmatched second-section components are appended, and the count is patched at the end.
		DataOutputStream dos = null;
		byte[] ret = null;
		try {
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			dos = new DataOutputStream(bao);	// 保存结果集

			// 复制组件列表之前的部分
			int pos = sizes[0] - 2;	// 保存组件个数位置
			// sizes[0] is where the first component starts, and the count short is the two bytes
			// before it. Example: a 10-byte package name field puts the count at 10 and the first
			// component at 12.
			dos.write(oldDatas, 0, pos);

			dos.writeShort(0);	// 保留位置
			int count = 0;
			
			Vector added = new Vector();	// 保存已合并的组件位置
			String var = null;	// 组件名
			int index = 0;	// 新组件集中位置
			for(int i=0; i<comps.size(); i++) {
				var = (String) comps.get(i);	// 原组件名
				// Unlike mergeVariables there is no empty-name exclusion: any name present in the
				// second section triggers a replacement.
				if (newVars.contains(var)) {
					// 新集合中包含原组件，表示为需要更新的部分
					index = newVars.indexOf(var);
					dos.write(newDatas, newSizes[index], newSizes[index + 1] - newSizes[index]);
					added.add(Integer.valueOf(index));
					log.debug("update: " + var);
				} else {
					// 不需要更新，直接原组件
					dos.write(oldDatas, sizes[i], sizes[i + 1] - sizes[i]);
				}
				count ++;
			}
			// 添加新组件
			for(int j=0; j<newVars.size(); j++) {
				if (!added.contains(Integer.valueOf(j))) {
					dos.write(newDatas, newSizes[j], newSizes[j + 1] - newSizes[j]);
					log.debug(new StringBuilder().append("add: ").append((String) newVars.get(j)).toString());
					count ++;
				}
			}
			added.clear(); // 清理

			// 写入组件个数
			ret = bao.toByteArray();
			ret[pos] = (byte) ((count >> 8) & 0xFF);	// 组件个数高位
			ret[pos + 1] = (byte) ((count >> 0) & 0xFF);	// 组件个数低位
			log.debug(new StringBuilder().append("new count= ").append(count).toString());
		} catch (Exception e) {
			e.printStackTrace();
			ret = null;
		} finally {
			if (dos != null) {
				try {
					dos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return ret;
	}

	/**
	 * 删除组件
	 * @param bag gml对象
	 * @param comps Vector 组件名或组件类型集合
	 * @return 删除后的gml对象，未删除时返回null
	 */
	public static StateBag removeComponents(StateBag bag, Vector comps) {
		// Deletes from an uncompressed frame every component whose declared name or state-1 name
		// is listed in comps, and removes the matching live components from the main container.
		// The frame is rebuilt from three parts: everything before the component section, a new
		// section length, and the section without the deleted spans and with a lower count. The
		// total length in bytes 0 to 3 is then rewritten. Returns the same bag with bag.data
		// replaced, or null when nothing matched, the frame is compressed or any step fails.
		if (bag == null || bag.data == null)	return null;

		byte[] data = bag.data;
		if (data[11] == 1)	return null;	// 压缩了，没法处理

		DataOutputStream dos1 = null;
		DataOutputStream dos2 = null;
		ByteArrayOutputStream bao = null;
		try {
			// 获取组件段起始位置
			int offset = getBodyOffset(bag);
			if (offset == -1)	return null;

			// 获取组件段长度
			int seek = offset;	// 读取流偏移量
			// Big-endian int assembled from the four bytes at the offset. Example: 00 00 01 2C is
			// 300.
			int totalLen = ((data[seek] & 0xFF) << 24) + ((data[seek + 1] & 0xFF) << 16) + ((data[seek + 2] & 0xFF) << 8) + ((data[seek + 3] & 0xFF) << 0);	// 组件段数据长度
			if (totalLen <= 0) {
				log.debug("no body part in this GML!!!");
				return null;
			}
			byte[] bodyBuffer = new byte[totalLen];
			System.arraycopy(data, seek + 4, bodyBuffer, 0, totalLen);	// 得到原组件段缓冲
			// 读取旧组件信息
			Vector namesOfBodies = new Vector();	// 组件名
			Vector typesOfBodies = new Vector();	// 组件类型
			Vector sizesOfBodies = new Vector();	// 组件位置
			if (readBodyInfo(bodyBuffer, namesOfBodies, typesOfBodies, sizesOfBodies)) {
				// 在组件集中查找并删除需要删除的组件
				if (namesOfBodies.size() > 0
						&& typesOfBodies.size() == namesOfBodies.size()
						&& sizesOfBodies.size() == 1) {
					// Proceeds only when names and types pair up index by index and the single
					// offset table produced by readBodyInfo is present.
					int[] vec = (int[]) sizesOfBodies.get(0);

					Hashtable deleted = new Hashtable();
					String name = null;		// 组件名
					String type = null;		// 组件类型
					for(int i=0; i<namesOfBodies.size(); i++) {
						name = (String) namesOfBodies.get(i);
						type = (String) typesOfBodies.get(i);
						// comps may list either form of name, so one entry can remove several
						// components that share a state-1 name.
						if (comps.contains(name) || comps.contains(type)) {
							// 为需要删除的组件
							deleted.put(i, name);
							log.debug(new StringBuilder().append("need delete, index: ").append(i).toString());
						}
					}
					if (deleted.size() > 0) {
						// vec[0] - 2 is the count short, so everything before it, the package
						// name, is copied unchanged.
						seek = vec[0] - 2;	// 保存组件个数位置
						bao = new ByteArrayOutputStream();
						dos1 = new DataOutputStream(bao);
						dos1.write(data, 0, offset);

						// 组件集处理
						ByteArrayOutputStream bao1 = new ByteArrayOutputStream();
						dos2 = new DataOutputStream(bao1);	// 保存结果集
						dos2.write(bodyBuffer, 0, seek);
						// deleted is keyed by component index, so each removed component lowers
						// the count exactly once, even if comps names it twice.
						dos2.writeShort(namesOfBodies.size() - deleted.size());	// 组件个数
						for(int i=0; i<namesOfBodies.size(); i++) {
							if (!deleted.containsKey(i)) {
								// 不需要删除
								dos2.write(bodyBuffer, vec[i], vec[i + 1] - vec[i]);
							} else {
								String compName = (String) deleted.get(i);	// 组件名
								// The live component is looked up by the declared name stored in
								// deleted, and removed from the container as the frame is rebuilt.
								UiComponent comp = GameMidlet.getMainCanvas().getContainer().findByName2(compName);
								GameMidlet.getMainCanvas().getContainer().removeComponent(comp);
							}
						}
						bodyBuffer = bao1.toByteArray();
						
						// 写入组件数据区长度
						dos1.writeInt(bodyBuffer.length);
						dos1.write(bodyBuffer);
					} else {
						log.debug("No matched Component to be deleted !!!!");
					}
					deleted.clear();	// 清理缓冲
				}
			} else {
				log.debug("read body information failed!!!");
			}
			// 清理缓冲
			namesOfBodies.clear();
			typesOfBodies.clear();
			sizesOfBodies.clear();

			// bao is only created when at least one component matched, so a non-null stream means
			// the frame changed and the bag is returned.
			if (bao != null) {
				// 更新数据长度
				byte[] result = bao.toByteArray();
				int length = result.length;
				// Only the total length is rewritten; the rest of the fixed header was copied from
				// the original frame.
				result[0] = (byte) ((length >> 24) & 0xFF);
				result[1] = (byte) ((length >> 16) & 0xFF);
				result[2] = (byte) ((length >> 8) & 0xFF);
				result[3] = (byte) ((length >> 0) & 0xFF);
				bag.data = result;
				return bag;
			}
		} catch (Exception e) {
		} finally {
			try {
				if (dos1 != null) {
					dos1.close();
				}
				if (dos2 != null) {
					dos2.close();
				}
				if (bao != null) {
					bao.close();
				}
			} catch (Exception e) {
			}
		}

		return null;
	}

	/**
	 * 解析网络接收的gml数据包
	 * @param data 网络帧数据
	 * @return gml对象，数据为空时返回null
	 */
	public static StateBag decode(byte[] data) {
		// Bytes 0 to 3 hold the total length, byte 4 the event, bytes 6 to 9 the response id
		// logged here, byte 11 the compression flag, and byte 12 the length of a name that follows
		// the 13-byte header. The remainder is four sections (header, variables, styles,
		// components), each an int length plus its payload. Sections are applied to the running UI
		// as they are parsed. Styles are registered before components, so parseBodies can look up
		// a component type's style group.
		log.debug("GML Data len : " + data.length + ",response id :" + PalmUtils.readBigEndianInt(data, 6));
		// ret.data starts as the received array and is replaced only when the sections arrive
		// compressed.
		StateBag ret = new StateBag();
		ret.data = data;
		DataInputStream dis = null;
		ByteArrayInputStream bais = null;
		byte nameLen = 0;
		try {
			byte event = data[4];
			int totalLength = PalmUtils.readBigEndianInt(data, 0);
			log.debug("totalLength : " + totalLength);
			byte compressed = data[11];
			nameLen = data[12];
			// Example: totalLength 120 with nameLen 7 leaves 100 bytes of sections starting at
			// index 20. A result of zero or less means there are no sections, and null is
			// returned.
			int bodyLen = totalLength - 13 - nameLen;
			if (bodyLen <= 0) {
				return null;
			}
			// Rejects a frame whose declared length runs past the bytes actually received. The
			// IOException is caught below, so the caller gets a bag holding only the raw data.
			if (bodyLen > data.length - 13 - nameLen) {
				throw new IOException("frame length " + totalLength + " exceeds received data " + data.length);
			}
			byte[] body = new byte[bodyLen];
			System.arraycopy(data, nameLen + 13, body, 0, body.length);
			// Event 4 frames report progress through reportProgress at fixed steps (10, 20, 40,
			// 60, 70, 100) as each stage completes.
			if (event == 4) {
				GameMidlet.getMainCanvas().dispatchKey((byte) 2);
				reportProgress(10);
			}
			if (compressed == 0) {
				bais = new ByteArrayInputStream(body);
				dis = new DataInputStream(bais);
			} else {
				// 解压数据，并用解压后的数据替换原数据包
				long start = System.currentTimeMillis();
				// After inflating, ret.data is rebuilt as header plus name plus the inflated
				// sections, with flag byte 11 cleared and the total length updated. The
				// offset-based editors, which refuse compressed frames, can then walk the stored
				// copy.
				byte[] inflated = GZip.inflate(body);
				log.debug("uncompress time: " + (System.currentTimeMillis() - start));
				bais = new ByteArrayInputStream(inflated);
				dis = new DataInputStream(bais);
				int newLength = nameLen + 13 + inflated.length;
				byte[] newData = new byte[newLength];
				System.arraycopy(data, 0, newData, 0, nameLen + 13);
				System.arraycopy(inflated, 0, newData, nameLen + 13, inflated.length);
				newData[0] = (byte) ((newLength >> 24) & 0xFF);
				newData[1] = (byte) ((newLength >> 16) & 0xFF);
				newData[2] = (byte) ((newLength >> 8) & 0xFF);
				newData[3] = (byte) ((newLength >> 0) & 0xFF);
				log.debug("new gml totalLength: " + newLength);
				newData[11] = 0;	// 已解压
				ret.data = newData;
			}
			if (event == 4) {
				reportProgress(20);
			}

			// 头部
			long headStart = System.currentTimeMillis();
			// Cache writes made while the sections are parsed are grouped between beginBatch and
			// endBatch.
			EvnenexCache.getInstance().beginBatch();
			int headLen = dis.readInt();
			if (headLen > 0) {
				// Every section length is checked against the bytes left in the stream before a
				// buffer is allocated. A corrupt length therefore fails with an IOException
				// instead of allocating an oversized array.
				checkSectionLength(dis, headLen);
				byte[] buffer = new byte[headLen];
				dis.read(buffer);
				parseHeaders(ret, buffer);
				if (ret.attributes != null) {
					// 头部中以"()"结尾的键作为函数注册
					Enumeration keys = ret.attributes.keys();
					while (keys.hasMoreElements()) {
						String key = ((String) keys.nextElement()).trim();
						// Only a key whose first "()" sits at the very end, with a name before it,
						// is registered as a function. Example: "show()" has index 4, which equals
						// 6 - 2, while "()" alone has index 0 and is skipped. preLoad() and
						// onLoad() are excluded here; preLoad() is run separately below.
						int index = key.indexOf("()");
						if (index > 0 && index == key.length() - 2 && !key.equals("preLoad()")
								&& !key.equals("onLoad()")) {
							Property func = new Property();
							func.name = key;
							func.valueType = 10;
							func.setValue(ret.attributes.get(key));
							GameMidlet.getMainCanvas().getContainer().addListener(key, func);
						}
					}
				}
			}
			log.debug("Head parse time: " + (System.currentTimeMillis() - headStart));
			// _sys_session and _jsessionid from the response update GameConfig, and the next
			// fillHeaders sends the token back. fillHeaders also checks lastUrl to decide whether
			// event 2 needs the full login block.
			String session = (String) ret.getAttribute("_sys_session");
			if (session != null) {
				GameConfig.lastUrl = session;
			}
			String jsessionId = (String) ret.getAttribute("_jsessionid");
			if (jsessionId != null) {
				GameConfig.sessionToken = jsessionId;
			}
			String netBreak = (String) ret.getAttribute("onNetBreak()");
			if (netBreak != null) {
				GameMidlet.getMainCanvas().setNetBreakScript(netBreak);
			}
			// preLoad() runs after the header section, before any variables, styles or components
			// have been parsed.
			String preLoad = (String) ret.getAttribute("preLoad()");
			if (preLoad != null) {
				GameMidlet.getMainCanvas().gameCanvas.runScript("preLoad()", preLoad, ret, false);
			}
			if (event == 4) {
				reportProgress(40);
			}

			// 变量
			long varStart = System.currentTimeMillis();
			int varLen = dis.readInt();
			if (varLen > 0) {
				checkSectionLength(dis, varLen);
				byte[] buffer = new byte[varLen];
				dis.read(buffer);
				parseVariables(ret, buffer);
				if (ret.children != null) {
					for (int i = 0; i < ret.children.length; i++) {
						Property var = ret.children[i];
						// Kinds 21 and 31 are passed to PalmUtils.savePacket, then turned into
						// kind-10 variables whose value is a TaggedBytes with sequence -1 and the
						// variable name as UTF-8 bytes. Kind 31 also binds its flags through
						// MainCanvas.bindVariable. There is no break, so the rewritten variable
						// falls through and is registered like any other.
						switch (var.kind) {
							case 21:
							case 31:
								PalmUtils.savePacket(var);
								var.setValue(null);
								if (var.kind == 31) {
									MainCanvas.bindVariable(var.name, var.flags);
								}
								var.kind = 10;
								var.setValue(new TaggedBytes(-1, var.name.getBytes("UTF-8")));
								// 继续注册变量
							default:
								GameMidlet.getMainCanvas().getContainer().addListener(var.name, var);
								break;
							// Kind 22 removes the named entry from the cache and unbinds it, and
							// registers nothing.
							case 22:
								// 删除变量
								if (var.name != null) {
									EvnenexCache.getInstance().remove(var.name);
									MainCanvas.unbindVariable(var.name);
								}
								break;
						}
					}
				}
				// children only carries the variables during this step. It is cleared once they
				// are registered, so the returned bag does not hold them.
				ret.children = null;
			}
			log.debug("variable parse time: " + (System.currentTimeMillis() - varStart));
			if (event == 4) {
				reportProgress(60);
			}

			// 样式
			long cssStart = System.currentTimeMillis();
			int cssLen = dis.readInt();
			if (cssLen > 0) {
				checkSectionLength(dis, cssLen);
				byte[] buffer = new byte[cssLen];
				dis.read(buffer);
				parseCssTemplates(buffer);
			}
			log.debug("css parse time: " + (System.currentTimeMillis() - cssStart));
			if (event == 4) {
				reportProgress(70);
			}

			// 组件
			long bodyStart = System.currentTimeMillis();
			int bodySize = dis.readInt();
			if (bodySize > 0) {
				checkSectionLength(dis, bodySize);
				byte[] buffer = new byte[bodySize];
				dis.read(buffer);
				parseBodies(ret, buffer);
			}
			EvnenexCache.getInstance().endBatch();
			if (pending != null) {
				pending.clear();
				pending = null;
			}
			log.debug("body parse time: " + (System.currentTimeMillis() - bodyStart));
			if (event == 4) {
				reportProgress(100);
			}
		} catch (Exception e) {
			GameActivity.printException(e);
			e.printStackTrace();
		} finally {
			try {
				if (bais != null) {
					bais.close();
				}
				if (dis != null) {
					dis.close();
				}
			} catch (Exception e) {
			}
			// nameLen is still 0 if the frame failed before byte 12 was read, and releasePool
			// ignores a status of 0.
			releasePool(nameLen);
		}
		return ret;
	}

	/**
	 * 检查段长度不超过剩余数据
	 */
	private static void checkSectionLength(DataInputStream dis, int len) throws IOException {
		// available() on a ByteArrayInputStream-backed stream is exactly the number of bytes left,
		// so len must fit in what remains. Example: with 30 bytes left, a section length of 40
		// throws.
		if (len > dis.available()) {
			throw new IOException("section length " + len + " exceeds remaining data " + dis.available());
		}
	}

	/**
	 * 更新组件
	 * @param bag gml对象
	 * @param fromResId 待更新UI集合名称
	 * @param resId 资源包名，指定获取数据ID
	 */
	public static void updateComponents(StateBag bag, String[] fromResId, String[] resId) {
		// 判断数据是否可用
		if (bag == null || bag.data == null || fromResId == null)	return;

		// Merges this bag's variables and components into each cached UI named in fromResId and
		// stores the result back in UiCache. The cached UI keeps its variables unless the bag has
		// one with the same non-empty name; bag-only variables are appended. Its components are
		// replaced by same-named ones from the bag, and bag-only components are appended. The
		// bytes between its variable and component sections are copied as they are. A UI that
		// fails to load or parse is skipped.
		int nameCount = fromResId.length;

		try {
			if (nameCount > 0) {
				byte[] data = bag.data;

				// 获取变量段数据
				int offset = getVariableOffset(bag);
				if (offset == -1)	return;

				byte[] varBuffer = null;	// 变量区缓冲
				byte[] bodyBuffer = null;	// 组件区缓冲

				Vector varNames = null;	// 变量名列表
				Vector varSizes = null;	// 变量位置列表

				Vector namesOfBodies = null;	// 组件名
				Vector sizesOfBodies = null;	// 组件位置

				// 获取变量段长度
				int seek = offset;	// 读取流偏移量
				// Example: length bytes 00 00 00 40 make varBuffer 64 bytes, copied from just
				// after the length field.
				int varLen = ((data[seek] & 0xFF) << 24) + ((data[seek + 1] & 0xFF) << 16) + ((data[seek + 2] & 0xFF) << 8) + ((data[seek + 3] & 0xFF) << 0);	// 变量段数据长度
				if (varLen > 0) {
					varBuffer = new byte[varLen];
					seek += 4;
					System.arraycopy(data, seek, varBuffer, 0, varLen);	// 得到原变量段缓冲
					varNames = new Vector();
					varSizes = new Vector();
					if (!readVariableInfo(varBuffer, varNames, varSizes)) {
						log.debug("read variable information failed!!!");
						return;
					}
				} else {
					// Without a variable section the bag contributes only components, and
					// varBuffer stays null.
					log.debug("no variable part in this GML!!!");
					varNames = varSizes = null;
				}

				// 获取组件段数据
				offset = getBodyOffset(bag);
				if (offset == -1)	return;
				
				// 获取组件段长度
				seek = offset;	// 读取流偏移量
				int totalLen = ((data[seek] & 0xFF) << 24) + ((data[seek + 1] & 0xFF) << 16) + ((data[seek + 2] & 0xFF) << 8) + ((data[seek + 3] & 0xFF) << 0);	// 组件段数据长度
				if (totalLen > 0) {
					bodyBuffer = new byte[totalLen];
					seek += 4;
					System.arraycopy(data, seek, bodyBuffer, 0, totalLen);	// 得到原组件段缓冲
					namesOfBodies = new Vector();
					sizesOfBodies = new Vector();
					if (!readBodyInfo(bodyBuffer, namesOfBodies, null, sizesOfBodies)) {
						log.debug("read body information failed!!!");
						return;
					}
				} else {
					log.debug("no body part in this GML!!!");
					namesOfBodies = sizesOfBodies = null;
					bodyBuffer = null;
				}

				// 有可用于更新的数据
				if (bodyBuffer != null || varBuffer != null) {
					// Nothing is rewritten when the bag has neither variables nor components.
					StringBuffer key = new StringBuffer();	// 包名
					StringBuffer ver = new StringBuffer();	// 包版本号
					// UiCache.get fills key and ver with the stored entry's key and version, and
					// both are used again when the entry is written back.
					for(int i=0; i<fromResId.length; i++) {
						// 从UiCache中获取UI
						byte[] loadBuffer = UiCache.getInstance().get(fromResId[i], key, ver);
						// 读取资源发生错误
						if (loadBuffer == null) {
							log.debug("load ui: " + fromResId[i] + " failed!!!");
							continue;
						}

						// 已经加载UI信息，准备更新
						log.debug("add to: " + fromResId[i]);
						StateBag newBag = new StateBag();
						newBag.data = loadBuffer;
						byte[] gmlVarBuffer = null;
						// 获取变量段
						int newVarOffset = getVariableOffset(newBag);
						if (newVarOffset == -1)	continue;
						int newVarLen = ((loadBuffer[newVarOffset] & 0xFF) << 24) + ((loadBuffer[newVarOffset + 1] & 0xFF) << 16) + ((loadBuffer[newVarOffset + 2] & 0xFF) << 8) + ((loadBuffer[newVarOffset + 3] & 0xFF) << 0);
						if (newVarLen > 0) {
							byte[] newVarBuffer = new byte[newVarLen];
							System.arraycopy(loadBuffer, newVarOffset + 4, newVarBuffer, 0, newVarLen);	// 得到变量段缓冲
							Vector newVarNames = new Vector();
							Vector newVarSizes = new Vector();
							// The merge below passes the cached UI as the first set and the bag as
							// the second, so a variable present in both takes the bag's bytes.
							if (!readVariableInfo(newVarBuffer, newVarNames, newVarSizes)) {
								log.debug("read variable information failed!!!");
								continue;
							}
							// 用原变量覆盖加载的变量
							gmlVarBuffer = varBuffer == null ? newVarBuffer : mergeVariables(newVarBuffer, newVarNames, (int[]) newVarSizes.get(0), varBuffer, varNames, (int[]) varSizes.get(0));
							
							// 清理
							newVarNames.clear();
							newVarSizes.clear();
						}

						// 获取组件段
						int newBodyOffset = getBodyOffset(newBag);
						if (newBodyOffset == -1)	continue;
						int newBodyLen = ((loadBuffer[newBodyOffset] & 0xFF) << 24) + ((loadBuffer[newBodyOffset + 1] & 0xFF) << 16) + ((loadBuffer[newBodyOffset + 2] & 0xFF) << 8) + ((loadBuffer[newBodyOffset + 3] & 0xFF) << 0);
						byte[] gmlBodyBuffer;
						if (newBodyLen > 0) {
							byte[] newBodyBuffer = new byte[newBodyLen];
							System.arraycopy(loadBuffer, newBodyOffset + 4, newBodyBuffer, 0, newBodyLen);	// 得到组件段缓冲
							Vector newCompNames = new Vector();
							Vector newCompSizes = new Vector();
							// Components are merged the same way: the cached UI is the base and
							// the bag's same-named components replace it.
							if (!readBodyInfo(newBodyBuffer, newCompNames, null, newCompSizes)) {
								log.debug("read body information failed!!!");
								continue;
							}
							// 用原组件覆盖加载的组件
							gmlBodyBuffer = bodyBuffer == null ? newBodyBuffer : removeVariables(newBodyBuffer, newCompNames, (int[]) newCompSizes.get(0), bodyBuffer, namesOfBodies, (int[]) sizesOfBodies.get(0));
							// 清理
							newCompNames.clear();
							newCompSizes.clear();
						} else {
							log.debug("no body part in this GML!!!");
							gmlBodyBuffer = null;
						}

						// 组新的数据包
						ByteArrayOutputStream bao = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(bao);
						// When the cached UI has a variable section, the new frame holds
						// everything up to its variable length field, then the merged section with
						// a new length, then the untouched bytes from the end of the old variable
						// section up to the body length field. Otherwise everything up to the body
						// length field is copied unchanged.
						if (gmlVarBuffer != null) {
							// 写入帧头内容
							dos.write(loadBuffer, 0, newVarOffset);
							// 写入变量段
							dos.writeInt(gmlVarBuffer.length);
							dos.write(gmlVarBuffer);
							// 写入非变量、组件部分
							seek = newVarOffset + 4 + newVarLen;
							dos.write(loadBuffer, seek, newBodyOffset - seek);
						} else {
							// 写入组件段之前的内容
							dos.write(loadBuffer, 0, newBodyOffset);
						}
						// 写入组件数据区
						if (gmlBodyBuffer != null) {
							dos.writeInt(gmlBodyBuffer.length);
							dos.write(gmlBodyBuffer);
						} else {
							// An empty component section is still written as a zero length, so the
							// frame keeps all four section headers.
							dos.writeInt(0);
						}
						
						// 更新数据长度
						byte[] result = bao.toByteArray();
						int length = result.length;
						result[0] = (byte) ((length >> 24) & 0xFF);	// 包长度位
						result[1] = (byte) ((length >> 16) & 0xFF);
						result[2] = (byte) ((length >> 8) & 0xFF);
						result[3] = (byte) ((length >> 0) & 0xFF);

						// 保存到UiCache中
						if (resId != null && resId.length > i && resId[i].trim().length() > 0) {
							// 修改资源ID
							key.replace(0, key.length(), resId[i]);
						}
						// resId is optional and may be shorter than fromResId; a missing or blank
						// entry keeps the cached key. ver must hold a decimal integer. A parse
						// failure is caught by the outer handler, which stops processing the
						// remaining names.
						UiCache.getInstance().put(fromResId[i], key.toString(), result, Integer.valueOf(ver.toString()).intValue());
					}
				}
				// 清理
				if (varSizes != null) {
					varSizes.clear();
				}
				if (varNames != null) {
					varNames.clear();
				}
				if (sizesOfBodies != null) {
					sizesOfBodies.clear();
				}
				if (namesOfBodies != null) {
					namesOfBodies.clear();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取流中的一个组件属性
	 * 
	 * @return 属性
	 */
	private static Property readComponent(DataInputStream din, int[] size) {
		// Reads one component property in this order: a short property number stored in state, a
		// kind byte, a flags short only when kind is 31, a value-type byte, the value in
		// readValue's format, and a length-prefixed attribute string. When size is given, size[0]
		// returns the total bytes consumed, which readBodyInfo needs for its offsets. Example: an
		// int value with an attribute read reported as 6 bytes totals 2 + 1 + 1 + 4 + 6 = 14.
		if (size != null && size.length > 0) { // 容错
			size[0] = 0;
		}
		
		Property property = null;
		int len1 = 0;
		try {
			
			property = new Property();

			// 属性号
			short shortValue = din.readShort();
			len1 += 2;
			property.state = shortValue;
			byte b = din.readByte();
			len1 += 1;
			// 存放属性来源类型
			property.kind = b;
			
			if (b == 31) {
				short varFlag = din.readShort(); // flag
				len1 += 2;
				property.flags = varFlag;
			}
			// 读取数据类型
			b = din.readByte();
			len1 += 1;
			property.valueType = b;

			// 读取属性值
			property.setValue( readValue(b, din, size));
			int len2 = 0;
			if (size != null && size.length > 0) {
				// size is shared with readValue and readPrefixedUtf, and each call overwrites
				// size[0], so its value is copied into len1 immediately after every call.
				len2 = size[0];
				len1 += len2;
			}

			// 读取属性附加信息
			String string = PalmUtils.readPrefixedUtf(din, size);
			if (size != null && size.length > 0) {
				len1 += size[0];
			}
			property.setAttributes(string);

		} catch (Exception e) {
		}
		// A read failure returns the property with whatever fields were filled, and reports only
		// the bytes counted so far.
		if (size != null && size.length > 0) {
			size[0] = len1;
		}
		return property;
	}
	
	/**
	 * 获取一个可用的组件对象
	 * @param type 组件类型
	 * @param id 组件ID
	 * @return 组件
	 */
	private static UiComponent acquireComponent(int type, String id){
		// Takes the most recently pooled instance of the type, renames it to id and removes it
		// from the pool. If there is no pool, no vector for the type or an empty vector, a fresh
		// control comes from ComponentFactory.createControl. An error while taking from the pool
		// is logged and also falls back to creating a new control.
		UiComponent ret = null;
		// 先从复用池中获取
		if (componentPool != null && componentPool[type] != null && componentPool[type].size() > 0) {
			try {
				int componentsSize = componentPool[type].size();
				if (componentsSize > 0) {
					ret = (UiComponent) componentPool[type].elementAt(componentsSize - 1);
					ret.name = id;
					componentPool[type].removeElement(ret);
				}
			} catch (Exception e) {
				// 获取对象错误，使用创建对象
				GameActivity.printException(e);
			}
		}
		// 没有可用的组件，创建一个新组件
		if (ret == null) {
			ret = ComponentFactory.createControl(id, type);
		}
		return ret;
	}

	/**
	 * 按数据类型读取属性值
	 * @param type 数据类型
	 * @param din 输入流
	 * @param size 用于返回读取的字节数
	 * @return 属性值
	 */
	public static Object readValue(int type, DataInputStream din, int[] size) {
		// Reads one value whose encoding is chosen by the type code and reports the bytes read in
		// size[0]. Codes: 1 byte, 2 boolean, 4 short, 5 int, 6 long, 9 UTF-16 string, 10 and 100
		// length-prefixed string, 21 byte array, 22 boolean array, 25 int array, 26 tagged byte
		// array, 27 short array widened to int, 29 and 30 string arrays, 50 index plus label. Any
		// other code returns null and reports 0 bytes. A read error is printed, and the partial
		// count is returned.
		Object featureValue = null;
		int len = 0;
		
		switch (type) {
		case 1: // byte
			try {
				Byte mByte = new Byte(din.readByte());
				featureValue = mByte;
				len += 1;
			} catch (Exception e) {
				e.printStackTrace();
				GameActivity.printException(e);
			}
			break;

		case 2:// boolean
			try {
				Boolean mb = new Boolean(din.readBoolean());
				featureValue = mb;
				len += 1;
			} catch (Exception e) {
				e.printStackTrace();
				GameActivity.printException(e);
			}
			break;

		case 4: // short
			try {
				Short mShort = new Short(din.readShort());
				featureValue = mShort;
				len += 2;
			} catch (Exception e) {
				e.printStackTrace();
				GameActivity.printException(e);
			}
			break;

		case 5: // int
			try {
				Integer mInteger = new Integer(din.readInt());
				featureValue = mInteger;
				len += 4;
			} catch (Exception e) {
				e.printStackTrace();
				GameActivity.printException(e);
			}
			break;

		case 6:// long
			try {
				Long mLong = new Long(din.readLong());
				featureValue = mLong;
				len += 8;
			} catch (Exception e) {
				e.printStackTrace();
				GameActivity.printException(e);
			}
			break;

		// The string helpers overwrite size[0] with their own length, which is added to len here.
		// The final write at the end replaces it with the total for this value.
		case 9:// 字符串
			try {
				String mString = PalmUtils.readUtf16String(din, size);
				if (size != null && size.length > 0) {
					len += size[0];
				}
				featureValue = mString;
			} catch (Exception e) {
				e.printStackTrace();
				GameActivity.printException(e);
			}
			break;

		case 10:// 带长度前缀的字符串
		case 100:
			try {
				String mString = PalmUtils.readPrefixedUtf(din, size);
				if (size != null && size.length > 0) {
					len += size[0];
				}
				featureValue = mString;
			} catch (Exception e) {
				e.printStackTrace();
				GameActivity.printException(e);
			}
			break;

		case 21:// byte数组
			try {
				short len2 = din.readShort();// 个数
				len += 2;
				byte[] bytes = new byte[len2];
				din.read(bytes);
				// The count is taken from the array length rather than summed: 5 bytes give 5 + 2
				// = 7.
				len = len2 + 2;
				featureValue = bytes;
			} catch (Exception e) {
				e.printStackTrace();
				GameActivity.printException(e);
			}
			break;

		case 22:// boolean数组
			try {
				short len2 = din.readShort();// 个数
				len += 2;
				boolean[] booleans = new boolean[len2];
				for (int i = 0; i < len2; i++) {
					booleans[i] = din.readBoolean();
					len += 1;
				}
				featureValue = booleans;
			} catch (Exception e) {
				e.printStackTrace();
				GameActivity.printException(e);
			}
			break;

		case 25:// int数组
			try {
				short len2 = din.readShort();// 个数
				len += 2;
				int[] ints = new int[len2];
				for (int i = 0; i < len2; i++) {
					ints[i] = din.readInt();
					len += 4;
				}
				featureValue = ints;
			} catch (Exception e) {
				e.printStackTrace();
				GameActivity.printException(e);
			}
			break;

		case 26:// 带标记的byte数组
			try {
				// Layout is a short tag, an int length and then the bytes. A length of zero or
				// less keeps data null and reports 6 bytes; otherwise the report is length + 6.
				int tag = din.readShort();
				len += 2;
				// 先读取长度
				int len2 = din.readInt();
				len += 4;
				byte[] data = null;
				if (len2 > 0) {
					data = new byte[len2];
					din.read(data);
					len = len2 + 6;
				}
				featureValue = new TaggedBytes(tag, data);
			} catch (Exception e) {
				e.printStackTrace();
				GameActivity.printException(e);
			}
			break;

		case 27:// short数组，按int保存
			try {
				short len2 = din.readShort();// 个数
				len += 2;
				int[] ints = new int[len2];
				for (int i = 0; i < len2; i++) {
					// Each short is sign-extended to int, so 0xFFFF is stored as -1.
					ints[i] = din.readShort();
					len += 2;
				}
				featureValue = ints;
			} catch (Exception e) {
				e.printStackTrace();
				GameActivity.printException(e);
			}
			break;

		case 29:// 字符串数组
			try {
				short len2 = din.readShort();// 个数
				len += 2;
				// Each element read overwrites size[0], so it is added to len inside the loop.
				// Example: two strings reported as 8 and 12 bytes give 2 + 8 + 12 = 22.
				String[] strings = new String[len2];
				for (int i = 0; i < len2; i++) {
					strings[i] = PalmUtils.readUtf16String(din, size);
					if (size != null && size.length > 0) {
						len += size[0];
					}
				}
				featureValue = strings;
			} catch (Exception e) {
				e.printStackTrace();
				GameActivity.printException(e);
			}
			break;

		case 30:// 带长度前缀的字符串数组
			try {
				short len2 = din.readShort();// 个数
				len += 2;
				String[] strings = new String[len2];
				for (int i = 0; i < len2; i++) {
					strings[i] = PalmUtils.readPrefixedUtf(din, size);
					if (size != null && size.length > 0) {
						len += size[0];
					}
				}
				featureValue = strings;
			} catch (Exception e) {
				e.printStackTrace();
				GameActivity.printException(e);
			}
			break;

		case 50:// 索引 + 字符串
			try {
				byte index = din.readByte();
				len = 1;
				String label = PalmUtils.readPrefixedUtf(din, size);
				int len2 = 0;
				if (size != null && size.length > 0) {
					len2 = size[0];
					len = len + len2;
				}
				// The index byte becomes its decimal text, giving a two-element array such as
				// {"3", label}. The bytes reported are 1 plus the label's size.
				String[] names = new String[]{String.valueOf(index), label};
				featureValue = names;
			} catch (Exception e) {
				e.printStackTrace();
				GameActivity.printException(e);
			}
			break;

		default:
			break;
		}

		if (size != null && size.length > 0) {
			size[0] = len;
		}
		
		return featureValue;
	}

	/**
	 * Has no body. Calling it only makes sure the class is loaded and its static fields are
	 * initialised.
	 */
	public static void init() {
	}

	/**
	 * 通知刷新
	 */
	private static void reportProgress(int progress) {
		// Sends the progress value to the main canvas with action code 2. Failures are printed and
		// swallowed, so a progress problem cannot abort decoding.
		try {
			if (GameMidlet.getMainCanvas() != null) {
				GameMidlet.getMainCanvas().dispatchKeyAction((byte) 2, progress);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 填充gml头部信息
	 * 
	 * @param ret
	 *            gml对象
	 * @param event
	 *            事件号
	 * @param forcePost
	 *            是否强制发送完整信息
	 * @param forceSend
	 */
	public static void fillHeaders(StateBag ret, int event, boolean forcePost, boolean forceSend) {
		// 根据参数判断是否需要发送完整的登录协议
		boolean sendAll = false;
		// Decides whether to send the full device and login block. Event 1 sends it when forcePost
		// is set or the canvas has just started, and event 2 when no session URL is stored yet.
		// forceSend always sends it. Other cases send only the smaller set of entries added at the
		// end of the method.
		switch (event) {
			case 1:
				if (forcePost || GameMidlet.getMainCanvas().started) {
					sendAll = true;
				}
				break;
			case 2:
				if (GameConfig.lastUrl == null) {
					sendAll = true;
				}
				break;
		}

		// 判断是否需要发送全部信息
		if (!sendAll && !forceSend) {
			// Without the full block, the first request after start still reports the network type
			// once, and clearing started stops later requests from repeating it.
			if (GameMidlet.getMainCanvas().started) {
				GameMidlet.getMainCanvas().started = false;
				ret.setAttribute("_sys_apnName", GameConfig.networkType);
			}
		} else {
			// Restarts the sequence so the first request of a new login carries _sys_seq_id 1.
			lastSeqId = 0;
			// 发送完整登录协议
			try {
				EvnenexCache recordStore = EvnenexCache.getInstance();
				// 存储的KEY
				String keys = recordStore.getKeyList();
				String resVerInfo = recordStore.getString("_resVerInfo_new");
				if (keys != null && keys.length() > 0) {
					ret.setAttribute("_rms_allkeys", keys);
				}
				if (resVerInfo != null && resVerInfo.length() > 0) {
					ret.setAttribute("_rms_resVerInfo", resVerInfo);
				}
				// 操作系统类型
				ret.setAttribute("_sys_microedition.platform", GameConfig.channelCode);
				ret.setAttribute("_sys_assignedPlatform", GameConfig.channelCode);
				
				log.debug("_sys_microedition.platform:" + GameConfig.channelCode);
				
				// 平台的详细类型
				String type;
				// The platform type text is chosen from GameConfig.lastLevel using one of two
				// tables, depending on GameConfig.showHints. A level with no match sends the
				// fallback text.
				if(GameConfig.showHints) {
					
					if(GameConfig.lastLevel==2){
						type="OMS1.0";
					}else if (GameConfig.lastLevel==3){
						type="OMS1.5";
					}else if (GameConfig.lastLevel==7) {
						type="OMS2.0";
					} else if (GameConfig.lastLevel==8) {
						type="OMS2.5";
					}  else{
						type="unkown";
					}
				} else {
					if(GameConfig.lastLevel==2){
						type="Android1.1";
					}else if (GameConfig.lastLevel == 3) {
						type = "Android1.5";
					} else if (GameConfig.lastLevel == 4) {
						type = "Android1.6";
					} else if (GameConfig.lastLevel == 5) {
						type = "Android2.0";
					} else if (GameConfig.lastLevel == 6) {
						type = "Android2.0.1";
					} else if (GameConfig.lastLevel == 7) {
						type = "Android2.1";
					} else if (GameConfig.lastLevel == 8) {
						type = "Android2.2";
					} else if (GameConfig.lastLevel == 9 || GameConfig.lastLevel == 10) {
						type = "Android2.3";
					} else if (GameConfig.lastLevel == 11) {
						type = "Android3.0";
					} else{
						type = "unknow";
					}
				}
				

				ret.setAttribute("_sys_microedition.oms.platformtype", type);
				log.debug("_sys_microedition.oms.platformtype:" + type);
				try {
					ret.setAttribute("X-Up-Calling-Line-ID", GameConfig.playerName);
					log.debug("X-Up-Calling-Line-ID:" + GameConfig.playerName);
				} catch (Exception e) {
					e.printStackTrace();
					GameActivity.printException(e);
				}

				ret.setAttribute("_sys_heapSize", new Integer(GameMidlet.totalMemoryKb));

				ret.setAttribute("_sys_ver", GameConfig.appVersion);	
				// 内部版本号
				ret.setAttribute("_sys_inner_ver", "2.5.1.6");
				// 渠道编码
				ret.setAttribute("_sys_channel", GameConfig.subscriberCode);
				// apn网络
				ret.setAttribute("_sys_apnName", GameConfig.networkType);
				log.debug("apn name to server :" + GameConfig.networkType);
				ret.setAttribute("_sys_assignedMobile", GameConfig.lastCommand);
				// 已用空间
				ret.setAttribute("_sys_rms_used", new Integer(EvnenexCache.getInstance().getSize()));
				// 剩余空间
				ret.setAttribute("_sys_rms_free", new Integer(EvnenexCache.getInstance().getFreeSpace()));
				// 默认编码
				ret.setAttribute("_sys_encoding", System.getProperty("file.encoding"));
				
				// 默认字体宽度
				ret.setAttribute("_sys_defaultFont.width", new Integer(PalmUtils.readCount(GameConfig.fontCache)));
				// 默认字体高度
				ret.setAttribute("_sys_defaultFont.height", new Integer(GameConfig.fontCache.getLineHeight()));
				
				ret.setAttribute("_sys_support.3D", String.valueOf(GameConfig.isLoading));
				// 语言地区
				ret.setAttribute("_sys_locale", "zh_CN");
				
				// 系统状态栏高度
				ret.setAttribute("_sys_taskbar_height", Integer.valueOf(GameMidlet.getMainCanvas().getTaskbarHeight()));
				
				// 获取包名
				ret.setAttribute("_sys_package_name", GameActivity.activityContext.getPackageName());

				// 附加属性
				String[][] attaches = PalmUtils.loadAttachProperties();
				// Extra name/value pairs from PalmUtils.loadAttachProperties are added only when
				// both the name and the value are non-null.
				if (attaches != null) {
					for(int i = 0; i < attaches.length; i ++) {
						if (attaches[i][0] != null && attaches[i][1] != null) {
							ret.setAttribute(attaches[i][0], attaches[i][1]);
						}
					}
				}
				
				// UI
				rmsUi = UiCache.getInstance().getKeysWithVersions();
				ret.setAttribute("_sys_rms_ui", rmsUi);

				// 启动参数
				ret.setAttribute("_sys_command_line", ((GameActivity) GameActivity.activityContext).getExtraParams());
			} catch (Exception e) {
				e.printStackTrace();
				GameActivity.printException(e);
			}
		}
		
		// 添加cookie信息
		Hashtable cookies = EvnenexCache.getInstance().getEntriesWithPrefix("_cookie_");
		Enumeration cookieKeys = cookies.keys();
		String key = null;
		while (cookieKeys.hasMoreElements()) {
			key = (String) cookieKeys.nextElement();
			ret.setAttribute(key, (String) cookies.get(key));
		}
		

		// 屏宽
		ret.setAttribute("_sys_screen.width", new Integer(GameConfig.gameWidth));
		// 屏高
		ret.setAttribute("_sys_screen.height", new Integer(GameConfig.gameHeight));
		
		// 序列号
		ret.setAttribute("_sys_seq_id", String.valueOf(nextSeqId()));

		// Screen size, sequence id, session token and host are added on every request, whichever
		// branch was taken above.
		log.debug("Add jsession id : " + GameConfig.sessionToken);
		ret.setAttribute("_jsessionid", GameConfig.sessionToken);

		// 添加服务器信息
		log.debug("Add host(gml head): " + GameConfig.uploadUrl);
		ret.setAttribute("_host", GameConfig.uploadUrl);

	}

	/**
	 * 解析GML头部数据
	 * 
	 * @param ret
	 * @param buffer
	 */
	private static void parseHeaders(StateBag ret, byte[] buffer) {
		// Reads a short count and then that many entries, each a UTF-16 key, a type byte and a
		// value. Type 9 values are UTF-16 strings and type 10 values are length-prefixed strings.
		// The attributes table is created only when the count is positive, so a header section
		// with no entries leaves ret.attributes as it was.
		String value = null;
		log.debug("parseGMLHeaders --------------------- ");
		ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
		DataInputStream dis = new DataInputStream(bais);
		try {
			// 读取元素个数
			short count = dis.readShort();
			if (count > 0) {
				ret.attributes = new Hashtable(count);
				String key = null;
				byte type;	// 元素类型
				for(int i=0; i < count; i ++) {
					// 读取 key
					key = PalmUtils.readUtf16String(dis, null);
					// 读取 type
					type = dis.readByte();
					if (type == 9) {
						value = PalmUtils.readUtf16String(dis, null);
					} else if (type == 10) {
						value = PalmUtils.readPrefixedUtf(dis, null);
					}
					log.debug("Head key: " + key + " ; value: " + value);
					// 添加
					if (value != null) {
						ret.attributes.put(key, value);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			GameActivity.printException(e);
		} finally {
			try {
				dis.close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * 创建无任何内容的GML请求包
	 * @param event
	 * @return
	 */
	public static byte[] buildHeaderOnly(byte event) {
		// Builds a request with no attributes. It writes an optional socket response header when
		// GameConfig.isMuted is set, then the LookupTables.charMap prefix, a length int, version
		// 2, flag 0, the event byte and an int 0. The length counts from the length field to the
		// end, 4 + 1 + 1 + 1 + 4 = 11, and is patched big-endian right after the prefix and the
		// optional header. Returns null if writing fails.
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bao);
		byte[] result = null;
		try {
			int baseLen = 0;
			if (GameConfig.isMuted) {
				// 写入 SOCKET 协议头
				byte[] header = getSocketHeader();
				dos.write(header);
				baseLen = header.length;
			}

			// 写入协议头
			dos.write(LookupTables.charMap);
			
			// 创建包
			dos.writeInt(0);	// 包长度，最后赋值
			dos.writeByte(2);	// version
			dos.writeByte(0);	// flag
			dos.writeByte(event);	// event
			dos.writeInt(0);
			
			// 最后更新包的整体长度
			result = bao.toByteArray();
			// Example: with a 21-byte socket header the length is written at charMap.length + 21
			// and still reads 11.
			int len = result.length - LookupTables.charMap.length - baseLen;
			result[LookupTables.charMap.length + baseLen] = (byte) ((len & 0xff000000) >> 24);
			result[LookupTables.charMap.length + baseLen + 1] = (byte) ((len & 0xff0000) >> 16);
			result[LookupTables.charMap.length + baseLen + 2] = (byte) ((len & 0xff00) >> 8);
			result[LookupTables.charMap.length + baseLen + 3] = (byte) (len & 0xff);
		} catch (Exception e) {
			e.printStackTrace();
			GameActivity.printException(e);
		} finally {
			try {
				dos.close();
				bao.close();
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * 编码请求为字节数组
	 * @param gml
	 * @param event
	 * @return
	 */
	public static byte[] encode(StateBag gml, byte event) {
		// Serialises gml.attributes into a request: the charMap prefix, a length int, version 2,
		// flag 0, the event, 16 bytes reserved for the digest, two random bytes, an int entry
		// count, then each entry as a writeUTF key and a typed value. scramble then transforms the
		// bytes from index 29 using the random bytes. A digest of the bytes from index 27 goes
		// into the reserved area, and the length is patched last, so the digest covers the
		// transformed data.
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bao);
		Hashtable table = gml.attributes;
		int headSize = (gml.attributes == null) ? 0 : gml.attributes.size();
		byte[] ret = null;
		try {
			// 写入协议头
			dos.write(LookupTables.charMap);
			
			// 创建包
			dos.writeInt(0);    // 包长度，最后赋值
			dos.writeByte(2);    // version
			dos.writeByte(0);    // flag
			dos.writeByte(event);    // event
			dos.write(new byte[16]);    // 散列结果，最后赋值
			
			// 生成新的随机数
			byte val1 = (byte) random.nextInt();
			// Before the cast val2 is always between 1 and 255, so the byte is never 0 and the
			// XOR, add and subtract modes of scramble always change the data. Example: a draw of
			// -300 gives -300 % 255 = -45, abs 45, plus 1 = 46.
			byte val2 = (byte) (Math.abs(random.nextInt() % 255) + 1);
			dos.writeByte(val1);
			dos.writeByte(val2);

			// 写入键值对数据
			dos.writeInt(headSize);

			// Entries are written in Hashtable enumeration order. The count written above is
			// attributes.size(), so it matches the number of entries that follow.
			Enumeration keys = table.keys();	// 遍历所有键值对
			String key = null;
			Object val = null;
			while (keys.hasMoreElements()) {
				key = (String) keys.nextElement();
				val = table.get(key);
				log.debug("GML add key: " + key + ",val: " + val);
				dos.writeUTF(key);
				// The type bytes written here match codes that readValue understands: 10 string, 1
				// byte, 5 int, 6 long, 26 tagged bytes, 29 string array. Any other object is sent
				// as its toString() text.
				if (val instanceof String) {
					writeString(dos, (String) val);
				} else if (val instanceof Byte) {
					byte data = ((Byte) val).byteValue();
					try {
						dos.writeByte(1);// byte类型标志
						dos.writeByte(data);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (val instanceof Integer) {
					int data = ((Integer) val).intValue();
					try {
						dos.writeByte(5);// int类型标志
						dos.writeInt(data);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (val instanceof Long) {
					long data = ((Long) val).longValue();
					try {
						dos.writeByte(6);// long类型标志
						dos.writeLong(data);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (val instanceof TaggedBytes) {
					TaggedBytes tBytes = (TaggedBytes) val;
					byte data[] = tBytes.data;
					int tag = tBytes.sequence;
					try {
						dos.writeByte(26);// 带标记的byte数组类型标志
						// TaggedBytes are written as a tag short, an int length and the bytes, the
						// same layout that readValue case 26 reads.
						dos.writeShort(tag);
						dos.writeInt(data.length);// 写入byte数组长度
						dos.write(data, 0, data.length);// 写入byte数组
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (val instanceof String[]) {
					writeStringArray(dos, (String[]) val);
				} else {
					writeString(dos, val.toString());
				}
			}

			// 对数据段进行加密
			ret = bao.toByteArray();
			// Math.abs turns the signed random byte into 0 to 128, and scramble picks its mode
			// from that value.
			scramble(ret, Math.abs(val1), val2);
			byte[] data = new byte[ret.length - 27];
			System.arraycopy(ret, 27, data, 0, data.length);
			
			// 在数据前面加上散列
			byte[] digest = cache.digest(data, GameConfig.saveBuffer == null ? LookupTables.keyCodes : GameConfig.saveBuffer);
			// The digest key is GameConfig.saveBuffer when set, otherwise LookupTables.keyCodes.
			// The digest overwrites the reserved bytes starting at index 11.
			System.arraycopy(digest, 0, ret, 11, digest.length);
			int len = ret.length - LookupTables.charMap.length;
			ret[LookupTables.charMap.length] = (byte) ((len & 0xff000000) >> 24);
			ret[LookupTables.charMap.length + 1] = (byte) ((len & 0xff0000) >> 16);
			ret[LookupTables.charMap.length + 2] = (byte) ((len & 0xff00) >> 8);
			ret[LookupTables.charMap.length + 3] = (byte) (len & 0xff);
		} catch (Exception e) {
			e.printStackTrace();
			GameActivity.printException(e);
		} finally {
			try {
				dos.close();
				bao.close();
			} catch (Exception e) {
			}
		}
		return ret;
	}
	
	/**
	 * 写入字符串类型对象
	 * 
	 * @param dos
	 * @param val
	 */
	private static void writeString(DataOutputStream dos, String val) {
		// Writes type 10 followed by DataOutputStream.writeUTF, which is a two-byte length plus
		// modified UTF-8. An error is printed and not passed on to the caller.
		try {
			// 写入字符串类型
			dos.writeByte(10);
			// 写入字符串
			dos.writeUTF(val);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 写入字符串数组类型对象
	 * 
	 * @param dos
	 * @param val
	 */
	private static void writeStringArray(DataOutputStream dos, String[] val) {
		// Writes type 29, an int element count, then each element with writeUTF.
		try {
			// 写入字符串数组类型
			dos.writeByte(29);
			// 写入字符串数组个数
			dos.writeInt(val.length);
			// 写入数组
			for(int i=0; i<val.length; i ++) {
				dos.writeUTF(val[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 对数据进行随机加密
	 * @param data 待加密数据
	 * @param val1 随机数字
	 * @param val2 随机数字
	 */
	private static void scramble(byte[] data, int val1, byte val2) {
		// Picks one of four byte transforms from val1 mod 4 and applies it to every byte from
		// index 29 to the end: 0 is bitwise NOT, 1 is XOR with val2, 2 adds val2, 3 subtracts
		// val2, all wrapping within a byte. Example: val1 = 6 gives mode 2, so 0x7F with val2 = 3
		// becomes 0x82.
		val1 = Math.abs(val1 % 4);
		for (int i = 29; i < data.length; i++) {
			switch (val1) {
			case 0:
				data[i] = (byte) ~(data[i]);
				break;
			case 1:
				data[i] = (byte) (data[i] ^ val2);
				break;
			case 2:
				data[i] = (byte) (data[i] + val2);
				break;
			case 3:
				data[i] = (byte) (data[i] - val2);
				break;
			}
		}
	}

	/**
	 * 预先分配可用的组件数量
	 * @param poolSize 每项为 {组件类型, 数量}
	 */
	public static void preallocatePool(int[][] poolSize) {
		// Each row {type, count} adds up to count new controls of that type to the pool. When
		// GameConfig.maxEnemies is zero or more it caps each type's pool size; a negative value
		// means no cap. Example: {5, 10} with a cap of 4 and 1 control already pooled adds 3.
		for(int i = 0; i < poolSize.length; i ++) {
			int type = poolSize[i][0];
			int count = poolSize[i][1];
			// 初始化复用池
			if (componentPool == null) {
				// The array is created once with 49 slots and kept. clearComponentPool empties its
				// vectors but keeps the array.
				componentPool = new Vector[49];
			}
			if (componentPool[type] == null) {
				componentPool[type] = new Vector();
			}
			for(int j = 0; j < count; j ++) {
				if (GameConfig.maxEnemies < 0
						|| componentPool[type].size() < GameConfig.maxEnemies) {
					componentPool[type].addElement(ComponentFactory.createControl(null, type));
				}
			}
		}
	}
	
	/**
	 * 清空组件复用池
	 */
	public static void clearComponentPool() {
		// Empties every per-type vector and resets the reference count, leaving the pool array in
		// place for later preallocation.
		log.debug("Do clearComponentPool.......");
		poolRefCount = 0;
		if (componentPool != null) {
			for(int i=0; i<49; i ++) {
				if (componentPool[i] != null) {
					componentPool[i].removeAllElements();
				}
			}
		}
	}
	
	/**
	 * 减少对组件池的引用
	 * @param status 访问状态
	 */
	private static void releasePool(int status) {
		// decode passes its frame's name length as status, so frames without a name never touch
		// the count. A positive count is lowered by one, and reaching 0 empties the pool; a count
		// already at 0 stays there.
		if (status <= 0) return;
		if (poolRefCount > 0) {
			// 减少访问计数
			poolRefCount--;
			
			// 判断是否清空
			if (poolRefCount == 0) {
				clearComponentPool();	// 清空
			}
		}
	}

	/**
	 * 解析GML变量段
	 * 
	 * @param ret
	 * @param buffer
	 */
	private static void parseVariables(StateBag ret, byte[] buffer) {
		// Reads a short count and that many variables into ret.children, using readVariable's
		// layout without size tracking. A package name of "system" is cleared to null. Every other
		// package name has 1 added to the count stored for it in ret.intAttributes, which is
		// created on first use.
		log.debug("parseGMLVariables --------------------- ");
		
		ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
		DataInputStream dis = new DataInputStream(bais);
		
		try {
			Property var;
			// 获取变量个数
			short varCount = dis.readShort();
			ret.children = new Property[varCount];
			
			for(int i=0; i < varCount; i ++) {
				var = readVariable(dis, null);
				// system包名视为无包名
				if (var.description != null && var.description.equals("system")) {
					var.description = null;
				}
				ret.children[i] = var;
				String key = var.name;		// 变量名
				String value = var.description;	// 变量包名
				
				// 记录包名信息
				if (value != null) {
					if (ret.intAttributes == null) {
						ret.intAttributes = new Hashtable();
					}
					ret.intAttributes.put(value, new Integer(ret.getIntAttribute(value) + 1));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			GameActivity.printException(e);
		} finally {
			try {
				dis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 读取变量
	 */
	private static Property readVariable(DataInputStream din, int[] size) {
		// Variable layout: a UTF-16 name, a length-prefixed package name kept in description, a
		// kind byte, a flags short only when kind is 31, a value-type byte, the value in
		// readValue's format, then a length-prefixed attribute string. When size is given, size[0]
		// ends as the total bytes consumed, which readVariableInfo uses to find each variable's
		// span.
		if (size != null && size.length > 0) {	// 容错
			size[0] = 0;
		}
		
		Property property = null;
		byte b;
		int len1 = 0;

		try {
			property = new Property();
			// 变量名
			property.name = PalmUtils.readUtf16String(din, size);
			if (size != null && size.length > 0) {
				len1 += size[0];
			}
			property.description = PalmUtils.readPrefixedUtf(din, size);	// 变量包名
			if (size != null && size.length > 0) {
				len1 += size[0];
			}
			// 变量来源
			b = din.readByte();
			len1 += 1;
			property.kind = b;
			if (property.kind == 31) {
				short varFlag = din.readShort();
				len1 += 2;
				property.flags = varFlag;
			}
			b = din.readByte();	// 变量类型
			len1 += 1;
			property.valueType = b;
			property.setValue( readValue(property.valueType, din, size));
			if (size != null && size.length > 0) {
				len1 += size[0];
			}
			
			property.setAttributes(PalmUtils.readPrefixedUtf(din, size));
			if (size != null && size.length > 0) {
				len1 += size[0];
			}
		} catch (Exception e) {
		}
		if (size != null && size.length > 0) {
			size[0] = len1;
		}
		
		return property;
	}
	
	/**
	 * 将网络接收的数据，解析为组件，并存入gml对象中
	 * 
	 * @param ret
	 *            gml对象
	 * @param buffer
	 *            组件段数据
	 */
	private static void parseBodies(StateBag ret, byte[] buffer) {
		// Builds ret.items from a component section: the package name goes into ret.name, then a
		// count, then each component's header, properties and events. A component is the menu
		// panel for the name _RIA_RUNTIME_. Otherwise it is an existing scene component when its
		// kind is 2 and one is found, or else one taken from the pool or newly made. Its own
		// properties are marked in element.properties with {-1}, so later style updates leave them
		// alone.
		log.debug("parseGMLBodies --------------------- ");

		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer));
		try {
			UiComponent element;
			// 属性数量
			int featureCount;
			int type;

			// 记录组件位置
			int position = 0;
			Hashtable positionTable = new Hashtable();
			Vector items = new Vector();

			ret.name = PalmUtils.readUtf16String(dis, null);
			int z = PalmUtils.readShortSafe(dis);

			ret.items = new Vector(z);

			log.debug("-------Component count=" + z);
			for (int i = 0; i < z; i++) {
				int leanCount = 0;

				// 组件名称
				String compName = PalmUtils.readUtf16String(dis, null);
				log.debug("compName : " + compName);

				// 组件类型
				type = PalmUtils.readShortSafe(dis);
				byte kind = PalmUtils.readByteSafe(dis);	// 组件类别
				boolean runtimeComponent = false;
				// The runtime component only handles properties 501 and 502, which load book data
				// and book state from TaggedBytes, and only when it is an EbookScreen. Every other
				// property is ignored for it, but it is still added to items.
				if (compName.equals("_RIA_RUNTIME_")) {	// 底层运行时组件
					element = GameMidlet.getMainCanvas().getMenuPanel();
					runtimeComponent = true;
				} else {
					if (kind == 2) {
						// 判断组件是否已经存在
						element = SceneManager.findComponent(compName);
					} else {
						element = null;
					}
					// 没有已存在组件，则从池中获取
					if (element == null) {
						element = acquireComponent(type, compName);
					}
				}
				// depth carries the numeric component type, which applyProperty switches on to
				// choose the type-specific properties.
				element.depth = type;	// 组件类型
				element.componentKind = kind;
				element.screenMode = PalmUtils.readByteSafe(dis);

				// 判断是否需要应用样式
				if ((element.componentKind == 0 || element.componentKind == 3) && GameMidlet.mainCanvas.getContainer().hasGroup(type)) {
					applyVariables(element, type, true);
				}

				// 属性集合
				featureCount = PalmUtils.readShortSafe(dis);
				// Position stays Integer.MIN_VALUE unless property 22 or 23 sets it. Both values
				// go to setPosition after all properties have been read.
				int relateY = Integer.MIN_VALUE;
				int relateX = Integer.MIN_VALUE;
				
				// 解析组件属性
				for (int j = 0; j < featureCount; j++) {
					Property property = readComponent(dis, null);

					// Property numbers of 0 or below are treated as bad data and skipped.
					if (property == null || property.state <= 0)	continue;  // 数据错误

					Object value = property.resolve();

					if (runtimeComponent) {
						if (element instanceof EbookScreen) {
							EbookScreen ebook = (EbookScreen) element;
							switch (property.state) {
							case 501:
								ebook.loadBookData(((TaggedBytes) value).data);
								break;
							case 502:
								ebook.loadBookState(((TaggedBytes) value).data);
								break;
							}
						}
						continue;
					}
					switch (property.state) {
					case 1:	// 组件名
						element.name = PalmUtils.toStringOr(value, null);
						// Only the first component that uses a given state-1 name records its
						// index, and later ones cannot overwrite it.
						if (element.name != null && !positionTable.containsKey(element.name)) {
							positionTable.put(element.name, i);
						}
						break;
					case 21:
						element.layoutDirty = PalmUtils.toBooleanOr(value, false);
						break;
					case 22:	// 相对父组件x
						relateX = PalmUtils.toIntOr(value, Integer.MIN_VALUE);
						break;
					case 23:	// 相对父组件y
						relateY = PalmUtils.toIntOr(value, Integer.MIN_VALUE);
						break;
					}
					applyProperty(element, property, value);

					// 标记为组件直接设置的属性
					element.properties.put(new Integer(property.state), new int[] { -1 });
				}
				
				element.setPosition(relateX, relateY);

				// 解析事件
				leanCount = PalmUtils.readShortSafe(dis);
				// An event with an empty script is read from the stream but not registered.
				if (leanCount > 0) {
					element.createHandlers(leanCount);
					for (int j = 0; j < leanCount; j++) {
						ScriptEvent sh = new ScriptEvent(PalmUtils.readPrefixedUtf(dis, null));
						String script = PalmUtils.readPrefixedUtf(dis, null);
						if (script != null && script.length() > 0) {
							// 脚本
							sh.setScriptText(script);
							element.registerEvent(sh);
						}
					}
				}
				
				// 解析跟随组件
				if (positionTable.containsKey(compName)) {	// 跟随组件
					// A component whose declared name equals a state-1 name recorded earlier is
					// inserted at that recorded index. Then, starting from its own state-1 name,
					// any later entry whose declared name matches is moved in front of it. The
					// search repeats with the moved component's state-1 name until no match
					// remains.
					position = ((Integer)positionTable.get(compName)).intValue();
					items.insertElementAt(compName, position);
					ret.items.insertElementAt(element, position);
					compName = element.name;
					while (compName != null) {
						int index = items.indexOf(compName, position + 1);
						if (index == -1)	break;
						UiComponent temp = (UiComponent) ret.items.elementAt(index);
						// 移到新位置
						items.remove(index);
						items.insertElementAt(compName, position);
						ret.items.remove(index);
						ret.items.insertElementAt(temp, position);
						compName = temp.name;
					}
				} else {	// 一般的组件
					// Components not named by an earlier state-1 property keep their arrival
					// order.
					items.addElement(compName);
					ret.items.addElement(element);
				}
			}
			// 清理数据
			positionTable.clear();
			items.clear();
		} catch (Exception e) {
			e.printStackTrace();
			GameActivity.printException(e);
		} finally {
			try {
				dis.close();	// 释放资源
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * 解析样式
	 * @param buffer
	 */
	private static void parseCssTemplates(byte[] buffer) {
		// Reads style groups: a count, then for each group a type number, a property count and
		// properties in readComponent's layout. Element 0 of each group is an int[1] revision
		// counter. An already registered group's counter is reused and incremented, and a new
		// group starts at 1. Existing components of the type, except those with screenMode 2 or 3,
		// are restyled with applyVariables.
		log.debug("parseGMLCssTemplet --------------------- ");
		ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
		DataInputStream dis = new DataInputStream(bais);
		try {
			Vector properties;
			int styleCount, propCount, k;

			styleCount = PalmUtils.readShortSafe(dis);	// 样式个数
			for (int i=0; i < styleCount; i ++) {
				k = PalmUtils.readShortSafe(dis);	// 样式类型
				// 属性个数
				propCount = PalmUtils.readShortSafe(dis);
				properties = new Vector(propCount);

				// 是否以前已建立过该样式
				if (GameMidlet.mainCanvas.getContainer().hasGroup(k)) {
					// The same int[] object is held by the old group and the new one, so
					// incrementing it (for example from 3 to 4) changes the revision seen through
					// either vector.
					int[] size = (int[])GameMidlet.mainCanvas.getContainer().getGroup(k).elementAt(0);
					size[0] ++;
					properties.addElement(size);
				} else {
					properties.addElement(new int[]{1});
				}

				// 处理属性
				for (int j = 0; j < propCount; j++) {
					Property property = readComponent(dis, null);

					if (property == null || property.state <= 0)	continue; // 数据错误
					properties.addElement(property);
				}
				
				// 应用到已有组件
				if (GameMidlet.mainCanvas.getContainer().hasGroup(k)) {
					Vector v = GameMidlet.mainCanvas.getContainer().findByType(k);
					if (v != null) {
						UiComponent currentComponent;
						for(int m = 0; m < v.size(); m ++) {
							currentComponent = (UiComponent)v.elementAt(m);
							if (currentComponent.screenMode == 3 || currentComponent.screenMode == 2)
								continue;
							applyVariables(currentComponent, k, false);
						}
					}
				}

				// Registering the vector under k replaces the group for that style type. Later
				// components of the type are styled from it in parseBodies.
				GameMidlet.mainCanvas.getContainer().registerGroup(k, properties);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				dis.close();	// 释放资源
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 创建只包含头部信息的请求包
	 * @param event
	 * @return
	 */
	public static byte[] buildDefaultRequest(byte event) {
		// Fills headers as event 2, which sends the full login block only when no session URL is
		// stored, then encodes them with the given event byte.
		StateBag bag = new StateBag();
		fillHeaders(bag, 2, false, false);
		return encode(bag, event);
	}

	/**
	 * 应用样式集，并覆盖原有部分
	 * @param container 待应用的组件
	 * @param type 样式类型
	 * @param forceUpdate false: 覆盖。 true: 强行更新
	 */
	private static void applyVariables(UiComponent container, int type, boolean forceUpdate) {
		// Applies the style group for type to one component, recording each applied property in
		// container.properties as {revision} so it can be told apart from direct settings marked
		// {-1}. screenMode 3 is never styled, and mode 2 only when forced. Without force, mode 0
		// applies each property unless it was set directly, and mode 1 reapplies everything after
		// clearing style-set entries whose keys are 20000 or above. With force, every property is
		// applied except background properties (value type 50) when the component's layer is 1.
		if (container.screenMode == 3 || (!forceUpdate && container.screenMode == 2))	return;

		// 第一个元素保存样式集的版本计数
		Vector csss = GameMidlet.mainCanvas.getContainer().getGroup(type);

		Property p = null;
		// Element 0 is the revision counter maintained by parseCssTemplates; the style properties
		// start at index 1.
		int itemCount = ((int[])csss.elementAt(0))[0];

		if (forceUpdate || container.screenMode == 1) {
			// Forced or mode-1 styling first passes the recorded properties to removeSpriteIds
			// before reapplying.
			container.removeSpriteIds(container.properties);
		}
	
		for(int i = 1; i < csss.size(); i ++) {
			p = (Property) csss.elementAt(i);
			if (!forceUpdate && container.screenMode != 1) {
				if (container.screenMode == 0) {
					if (p.valueType != 50) {
						// 组件直接设置的属性无须应用样式集
						int[] value = (int[])container.properties.get(new Integer(p.state));
						if (value != null && value[0] == -1) {
							continue;
						}
						applyProperty(container, p, p.resolve());
						container.properties.put(new Integer(p.state), new int[] { itemCount });
					} else {
						// 需要更新背景
						container.removeExpiredSprites();
						applyProperty(container, p, p.resolve());
						container.properties.put(new Integer(p.state), new int[] { itemCount });
					}
				}
			} else if (!forceUpdate || p.valueType != 50 || container.layer != 1) {
				if (!forceUpdate && container.screenMode == 1) {
					// 删除之前由样式控制的属性
					Enumeration e = container.properties.keys();
					Integer key = null;
					while (e.hasMoreElements()) {
						key = (Integer) e.nextElement();
						// Only entries set by a style, whose stored value is not -1, are dropped;
						// directly set properties stay recorded.
						if (key.intValue() >= 20000 && ((int[]) container.properties.get(key))[0] != -1) {
							container.properties.remove(key);
						}
					}
				}
				applyProperty(container, p, p.resolve());
				container.properties.put(new Integer(p.state), new int[] { itemCount });
			}
		}
	}

	/**
	 * 应用属性
	 * @param comp
	 * @param property
	 * @param value
	 */
	private static void applyProperty(UiComponent comp, Property property, Object value) {
		
		// Applies one decoded property value to a component. Value type 50 is a TileLayer
		// background: null removes the sprite with the property's number, and otherwise the layer
		// is added, after removing any sprite of the same tileType on kind-2 components.
		// Properties in the common range set shared UiComponent fields and return. Anything else
		// goes to the switch on the component type. Any exception, including a ClassCastException
		// from a value or cast of the wrong kind, is printed and swallowed.
		try {

			boolean appliedCommon = false;
			if (property.valueType == 50) {
				// 设置组件的背景
				TileLayer tbm = (TileLayer)value;

				if (tbm == null) {
					// 无背景图
					comp.removeSprite(property.state);
				} else {
					if (comp.componentKind == 2) {
						comp.removeSprite(tbm.tileType);
					}
					comp.addSprite(tbm);
				}
				appliedCommon = true;
			} else {	// 通用属性
				switch (property.state) {
				case 2:
					comp.setTag( PalmUtils.toStringOr(value, null));
					appliedCommon = true;
					break;
				case 3:
					comp.caption = PalmUtils.toStringOr(value, null);
					appliedCommon = true;
					break;
				case 4:	// 父组件名，GameMessageDispatcher.attachComponent 按此挂接
					comp.title = PalmUtils.toStringOr(value, null);
					appliedCommon = true;
					break;
				case 5:	// 数据项，UiComponent.getDataItem 读取
					if (comp.events == null) {
						comp.events = new Vector();
					}
					comp.events.addElement(property);
					appliedCommon = true;
					break;
				case 6:
					comp.setConsumed(PalmUtils.toBooleanOr(value, false));
					appliedCommon = true;
					break;
				case 7:
					comp.visible = PalmUtils.toBooleanOr(value, true);
					appliedCommon = true;
					break;
				case 8: {
					boolean activeState = PalmUtils.toBooleanOr(value, true);
					// Kinds other than 0 and 3 pass the state to the main container; kinds 0 and 3
					// just toggle their own visibility.
					if (comp.componentKind != 0 && comp.componentKind != 3) {
						// 容器类型
						GameMidlet.mainCanvas.getContainer().setRunning(comp, activeState);
					} else {
						comp.visible = activeState;
					}
					appliedCommon = true;
					break;
				}
				case 9: {
					boolean disableState = PalmUtils.toBooleanOr(value, false);
					if (comp.componentKind != 0 && comp.componentKind != 3) {
						// 容器类型
						GameMidlet.mainCanvas.getContainer().setPaused(comp, disableState);
					} else {
						comp.disabled = disableState;
						comp.updateStateCode();
					}
					appliedCommon = true;
					break;
				}
				case 10:
					comp.registered = PalmUtils.toBooleanOr(value, false);
					appliedCommon = true;
					break;
				case 11:
					comp.pickable = PalmUtils.toBooleanOr(value, true);
					appliedCommon = true;
					break;
				case 12: {
					boolean focusState = PalmUtils.toBooleanOr(value, true);
					if (comp.componentKind != 0 && comp.componentKind != 3) {
						// 容器类型
						GameMidlet.mainCanvas.getContainer().setHighlighted(comp, focusState);
					} else {
						comp.selected = focusState;
						comp.updateStateCode();
					}
					appliedCommon = true;
					break;
				}
				case 13:
					comp.lockedMode = PalmUtils.toBooleanOr(value, false);
					appliedCommon = true;
					break;
				case 14:
					comp.enabledPointer = PalmUtils.toBooleanOr(value, false);
					appliedCommon = true;
					break;
				case 15:
					comp.scrollX = PalmUtils.toIntOr(value, 0);
					appliedCommon = true;
					break;
				case 16:
					comp.scrollY = PalmUtils.toIntOr(value, 0);
					appliedCommon = true;
					break;
				case 17:
					comp.locked = PalmUtils.toBooleanOr(value, false);
					appliedCommon = true;
					break;
				case 18:
					comp.autoSize = PalmUtils.toBooleanOr(value, true);
					appliedCommon = true;
					break;
				case 19:
					comp.suspended = PalmUtils.toBooleanOr(value, false);
					appliedCommon = true;
					break;
				case 20:
					comp.floating = PalmUtils.toBooleanOr(value, false);
					appliedCommon = true;
					break;
				case 24:
					comp.clipToParent = PalmUtils.toBooleanOr(value, true);
					appliedCommon = true;
					break;
				case 25:	// 宽度
					// Width mode 1 stores the width with 20000 added. Example: width 50 in mode 1
					// becomes 20050. The < 19000 check stops a value that already carries the
					// offset from being raised twice, whichever of properties 25 and 63 arrives
					// first.
					comp.width = PalmUtils.toIntOr(value, 0);
					if (comp.widthMode == 1 && comp.width < 19000) {
						// 百分比宽度
						comp.width += 20000;
					}
					appliedCommon = true;
					break;
				case 26:	// 高度
					comp.height = PalmUtils.toIntOr(value, 0);
					if (comp.heightMode == 1 && comp.height < 19000) {
						// 百分比高度
						comp.height += 20000;
					}
					appliedCommon = true;
					break;
				case 27:
					comp.stepX = PalmUtils.toIntOr(value, 0);
					appliedCommon = true;
					break;
				case 28:
					comp.stepY = PalmUtils.toIntOr(value, 0);
					appliedCommon = true;
					break;
				case 29:
					int vAlign = PalmUtils.toIntOr(value, 0);
					comp.verticalAlign = (byte)vAlign;
					appliedCommon = true;
					break;
				case 30:
					int hAlign = PalmUtils.toIntOr(value, 0);
					comp.horizontalAlign = (byte)hAlign;
					appliedCommon = true;
					break;
				case 31:	// 四边统一边距
					comp.paddingLeft = PalmUtils.toIntOr(value, 0);
					comp.paddingRight = comp.paddingLeft;
					comp.paddingTop = comp.paddingLeft;
					comp.paddingBottom = comp.paddingLeft;
					appliedCommon = true;
					break;
				case 32:
					comp.paddingLeft = PalmUtils.toIntOr(value, 0);
					appliedCommon = true;
					break;
				case 33:
					comp.paddingRight = PalmUtils.toIntOr(value, 0);
					appliedCommon = true;
					break;
				case 34:
					comp.paddingTop = PalmUtils.toIntOr(value, 0);
					appliedCommon = true;
					break;
				case 35:
					comp.paddingBottom = PalmUtils.toIntOr(value, 0);
					appliedCommon = true;
					break;
				case 36:
					comp.draggable = PalmUtils.toBooleanOr(value, false);
					appliedCommon = true;
					break;
				case 37:	// 同层内的次序 (PageListPanel: 行内次序)
					comp.index = PalmUtils.toIntOr(value, 0);
					appliedCommon = true;
					break;
				case 38:	// 层次 (PageListPanel: 行号)
					comp.priority = PalmUtils.toIntOr(value, 0);
					appliedCommon = true;
					break;
				case 39:
					comp.inheritsOrigin = PalmUtils.toBooleanOr(value, false);
					appliedCommon = true;
					break;
				case 40:
					comp.inheritsSize = PalmUtils.toBooleanOr(value, false);
					appliedCommon = true;
					break;
				case 41:
					// With inheritsOrigin set, the minimum is relative to the parent: parent x 40
					// and value 10 give minX 50. Property 39 has to be applied before 41 for the
					// parent offset to be included.
					int x = (comp.inheritsOrigin ? comp.getParentX() : 0) + PalmUtils.toIntOr(value, 0);
					comp.minX = x;
					appliedCommon = true;
					break;
				case 42:
					int y = (comp.inheritsOrigin ? comp.getParentY() : 0) + PalmUtils.toIntOr(value, 0);
					comp.minY = y;
					appliedCommon = true;
					break;
				case 43:
					comp.rangeX = PalmUtils.toIntOr(value, 0);
					appliedCommon = true;
					break;
				case 44:
					comp.rangeY = PalmUtils.toIntOr(value, 0);
					appliedCommon = true;
					break;
				case 45:
					comp.background = PalmUtils.toPropertyItem(value);
					appliedCommon = true;
					break;
				case 46:
					comp.border = PalmUtils.toPropertyItem(value);
					appliedCommon = true;
					break;
				case 47:
					comp.borderWidth = (short) PalmUtils.toIntOr(value, 1);
					appliedCommon = true;
					break;
				case 48:
					comp.zoomEnabled = PalmUtils.toBooleanOr(value, false);
					appliedCommon = true;
					break;
				case 49:
					comp.packEnabled = PalmUtils.toBooleanOr(value, false);
					appliedCommon = true;
					break;
				case 50:
					comp.lockEnabled = PalmUtils.toBooleanOr(value, false);
					appliedCommon = true;
					break;
				case 51:
					comp.hitInset = PalmUtils.toIntArray(value);
					appliedCommon = true;
					break;
				case 52:	// 提示信息
					comp.hint = PalmUtils.toStringOr(value,null);
					if (comp.hint != null) {
						// Attributes such as "disptime=2000|bgcolor=255" are split on '|' and
						// matched without regard to case. Each value is read from the original
						// text after its prefix, for example substring(9) after "disptime=".
						String[] styles = PalmUtils.splitByChar(property.getAttributes(), '|');
						for (int i = 0; i < styles.length; i ++) {
							styles[i] = styles[i].trim();
							String style = styles[i].toLowerCase();
							
							if (style.startsWith("disptime=")) {
								// 显示时间
								comp.timeout = PalmUtils.toIntOr(styles[i].substring(9), 1500);
							} else if (style.startsWith("bgcolor=")) {
								// 提示框背景色
								comp.defaultColor = PalmUtils.toIntOr(styles[i].substring(8), 16777185);
							} else if (style.startsWith("bordercolor=")) {
								// 提示框边框色
								comp.marginLeft = PalmUtils.toIntOr(styles[i].substring(12), 0);
							} else if (style.startsWith("textcolor=")) {
								// 提示框文字色
								comp.marginTop = PalmUtils.toIntOr(styles[i].substring(10), 0);
							}
						}
					}
					appliedCommon = true;
					break;
				case 53:// 动画类型
					comp.transitionType = (byte) PalmUtils.toIntOr(value, 0);
					appliedCommon = true;
					break;
				case 54:
					comp.transitionId = PalmUtils.toIntOr(value, -1);
					appliedCommon = true;
					break;
				case 55:
					comp.transitionDuration = PalmUtils.toIntOr(value, comp.transitionDuration);
					appliedCommon = true;
					break;
				case 56:
					// Stored as a number: any non-zero value is true, and a value that cannot be
					// read as an int keeps the current setting.
					comp.transitionForward = PalmUtils.toIntOr(value, comp.transitionForward ? 1 : 0) != 0;
					appliedCommon = true;
					break;
				case 57:
					comp.transitionReverse = PalmUtils.toIntOr(value, comp.transitionReverse ? 1 : 0) != 0;
					appliedCommon = true;
					break;
				case 58:
					comp.transitionResult = new Boolean(PalmUtils.toBooleanOr(value, false));
					appliedCommon = true;
					break;
				case 59:
					comp.backgroundAlpha = PalmUtils.toIntOr(value, comp.backgroundAlpha);
					appliedCommon = true;
					break;
				case 60:
					comp.snapToParent = PalmUtils.toBooleanOr(value, comp.snapToParent);
					appliedCommon = true;
					break;
				case 62:
					comp.transitionAnimate = PalmUtils.toBooleanOr(value, comp.transitionAnimate);
					appliedCommon = true;
					break;
				case 63:	// 宽度模式
					comp.widthMode = (byte) PalmUtils.toIntOr(value, 0);
					if (comp.widthMode == 1 && comp.width < 19000) {
						// 百分比宽度
						comp.width += 20000;
					}
					appliedCommon = true;
					break;
				case 64:	// 高度模式
					comp.heightMode = (byte) PalmUtils.toIntOr(value, 0);
					if (comp.heightMode == 1 && comp.height < 19000) {
						// 百分比高度
						comp.height += 20000;
					}
					appliedCommon = true;
					break;
				case 65:	// 组件alpha透明度
					comp.setAlpha(PalmUtils.toIntOr(value, 255));
					appliedCommon = true;
					break;
				case 66:	// x轴定位方式
					comp.anchorModeX = (byte) PalmUtils.toIntOr(value, 0);
					appliedCommon = true;
					break;
				case 67:	// y轴定位方式
					comp.anchorModeY = (byte) PalmUtils.toIntOr(value, 0);
					appliedCommon = true;
					break;
				case 68:
					comp.captureBuffer = PalmUtils.toBooleanOr(value, false);
					appliedCommon = true;
					break;
				}
			}

			// After a common property the method returns. For the type switch, ToggleButton
			// components (type 31) send property numbers below 2601 to the TextButton case.
			// Example: 1205 sets the text, while 2605 sets one of the toggle images.
			if (appliedCommon)	return;

			// 各类型组件的专有属性 (a ToggleButton takes TextButton's text, colour and alignment properties)
			switch (comp.depth == 31 && property.state < 2601 ? 2 : comp.depth) {
				case 1: {
					TextField field = (TextField) comp;
					switch (property.state) {
					case 1201: {
						// A level of 0 or more is looked up through PalmUtils.getLevelValue; a
						// negative value is used directly as its magnitude, so -12 gives 12.
						int level = PalmUtils.toIntOr(value, 0);
						if (level >= 0) {
							field.fontStyle = PalmUtils.getLevelValue(level);
						} else {
							field.fontStyle = -level;
						}
						break;
					}
					case 1202:
						field.fontSize = PalmUtils.toIntOr(value, 0);
						break;
					case 1205:
						field.setTag( PalmUtils.toStringOr(value, null));
						break;
					case 1210:
						field.colors[0] = PalmUtils.toIntOr(value, 0);
						break;
					case 1211:
						field.colors[1] = PalmUtils.toIntOr(value, 0);
						break;
					case 1212:
						field.colors[2] = PalmUtils.toIntOr(value, 0);
						break;
					case 1213:
						field.colors[3] = PalmUtils.toIntOr(value, 0);
						break;
					case 1302:
						field.verticalAlign3 = (byte) PalmUtils.toIntOr(value, 5);
						break;
					case 1303:
						field.horizontalAlign3 = (byte) PalmUtils.toIntOr(value, 1);
						break;
					case 1304:
						field.paddingLeft2 = PalmUtils.toIntOr(value, 0);
						break;
					case 1305:
						field.contentX = PalmUtils.toIntOr(value, 0);
						break;
					case 1501:
						field.inputMode = PalmUtils.toIntOr(value, 0);
						break;
					case 1502:
						field.placeholder = PalmUtils.toStringOr(value, null);
						break;
					case 1503:
						field.extraText = PalmUtils.toStringOr(value, null);
						break;
					case 1504:
						field.maxLength = PalmUtils.toIntOr(value, 70);
						break;
					case 1505:
						field.lineCount = PalmUtils.toIntOr(value, 2);
						break;
					case 1506:
						field.okLabel = PalmUtils.toStringOr(value, null);
						break;
					case 1507:
						field.cancelLabel = PalmUtils.toStringOr(value, null);
						break;
					case 1508:
						field.gapX = PalmUtils.toIntOr(value, 20);
						break;
					case 1509:
						field.gapY = PalmUtils.toIntOr(value, 12);
						break;
					case 1510:
						field.borderWidth3 = PalmUtils.toIntOr(value, 0);
						break;
					case 1511:
						field.backgroundColor = PalmUtils.toIntOr(value, 0);
						break;
					case 1512:
						field.borderStyle = PalmUtils.toIntOr(value, 2);
						break;
					case 1513:
						field.passwordMode = PalmUtils.toBooleanOr(value, false);
						break;
					case 1514:
						field.tiled = PalmUtils.toBooleanOr(value, false);
						break;
					case 1515:
						field.prefix = PalmUtils.toStringOr(value, null);
						break;
					case 1516:
						field.hintText = PalmUtils.toStringOr(value, null);
						break;
					case 1517:
						field.suffix = PalmUtils.toStringOr(value, null);
						break;
					case 1518:
						field.tileWidth = PalmUtils.toIntOr(value, 0);
						break;
					case 1519:
						field.tileHeight = PalmUtils.toIntOr(value, 0);
						break;
					case 1520:
						field.options = PalmUtils.toStringArray(value);
						break;
					case 1523:
						field.inputSwitch = PalmUtils.toStringOr(value,"off");
						break;
					case 1524:
						field.setTitle(PalmUtils.toStringOr(value, null));
						break;
					case 1905:
						field.addSprite(PalmUtils.toGraphicImage(value));
						break;
					case 2911:
						field.tip = PalmUtils.toStringOr(value, field.tip);
						break;
					}
					break;
				}
				case 2: {
					TextButton button = (TextButton) comp;
					switch (property.state) {
					case 1201: {
						int level = PalmUtils.toIntOr(value, 0);
						if (level >= 0) {
							button.fontStyle = PalmUtils.getLevelValue(level);
						} else {
							button.fontStyle = -level;
						}
						break;
					}
					case 1202:
						button.fontSize = PalmUtils.toIntOr(value, 0);
						break;
					case 1205:
						button.text = PalmUtils.toStringOr(value, null);
						break;
					case 1209:
						button.enabled = PalmUtils.toBooleanOr(value, true);
						break;
					case 1210:
						button.normalColors[0] = PalmUtils.toIntOr(value, 0);
						break;
					case 1211:
						button.normalColors[1] = PalmUtils.toIntOr(value, -1);
						break;
					case 1212:
						button.normalColors[2] = PalmUtils.toIntOr(value, -1);
						break;
					case 1213:
						button.normalColors[3] = PalmUtils.toIntOr(value, -1);
						break;
					case 1214:
						button.focusColors[0] = PalmUtils.toIntOr(value, -1);
						break;
					case 1215:
						button.focusColors[1] = PalmUtils.toIntOr(value, -1);
						break;
					case 1216:
						button.focusColors[2] = PalmUtils.toIntOr(value, -1);
						break;
					case 1217:
						button.focusColors[3] = PalmUtils.toIntOr(value, -1);
						break;
					case 1301:
						button.state = (byte) PalmUtils.toIntOr(value, 0);
						break;
					case 1302:
						button.vAlign = (byte) PalmUtils.toIntOr(value, 5);
						break;
					case 1303:
						button.hAlign = (byte) PalmUtils.toIntOr(value, 2);
						break;
					case 1304:
						button.paddingX = PalmUtils.toIntOr(value, 0);
						break;
					case 1305:
						button.paddingY = PalmUtils.toIntOr(value, 0);
						break;
					}
					break;
				}
				case 3: {
					ScrollLabel sl3 = (ScrollLabel) comp;
					switch (property.state) {
					case 1003:
						sl3.scrollToEnd(PalmUtils.toIntOr(value, -1));
						break;
					case 1018:
						sl3.dragEnabled = PalmUtils.toBooleanOr(value, sl3.dragEnabled);
						break;
					case 1201: {
						int level = PalmUtils.toIntOr(value, 0);
						if (level >= 0) {
							sl3.fontFace = PalmUtils.getLevelValue(level);
						} else {
							sl3.fontFace = -level;
						}
						break;
					}
					case 1202:
						sl3.fontSize = PalmUtils.toIntOr(value, 0);
						break;
					case 1203:
						sl3.singleLineHeight = PalmUtils.toIntOr(value, -1);
						break;
					case 1204:
						sl3.halfDeltaHeight = PalmUtils.toIntOr(value, 0);
						break;
					case 1205:
						sl3.setRawText(PalmUtils.toStringOr(value, null));
						break;
					case 1206:
						sl3.verticalScroll = PalmUtils.toBooleanOr(value, true);
						break;
					case 1207:
						sl3.alignment = (byte) PalmUtils.toIntOr(value, 0);
						break;
					case 1208:
						sl3.scrollDirection = (byte) PalmUtils.toIntOr(value, 1);
						break;
					case 1209:
						sl3.fillDefaultImages = PalmUtils.toBooleanOr(value, true);
						break;
					case 1210:
						sl3.normalBackgrounds[0] = PalmUtils.toPropertyItem(value);
						break;
					case 1211:
						sl3.normalBackgrounds[1] = PalmUtils.toPropertyItem(value);
						break;
					case 1212:
						sl3.normalBackgrounds[2] = PalmUtils.toPropertyItem(value);
						break;
					case 1213:
						sl3.normalBackgrounds[3] = PalmUtils.toPropertyItem(value);
						break;
					case 1214:
						sl3.focusBackgrounds[0] = PalmUtils.toPropertyItem(value);
						break;
					case 1215:
						sl3.focusBackgrounds[1] = PalmUtils.toPropertyItem(value);
						break;
					case 1216:
						sl3.focusBackgrounds[2] = PalmUtils.toPropertyItem(value);
						break;
					case 1217:
						sl3.focusBackgrounds[3] = PalmUtils.toPropertyItem(value);
						break;
					case 1218:	// 是否自动滚动
						sl3.autoScrollEnabled = PalmUtils.toBooleanOr(value, false);
						break;
					case 1219:	// 自动滚动速度
						sl3.scroolSpeed = PalmUtils.toIntOr(value, 1);
						break;
					case 1220:	// 自动滚动间隔时间
						sl3.scrollDelay = PalmUtils.toIntOr(value, 0);
						break;
					case 1221:
						sl3.scrollType = (byte) PalmUtils.toIntOr(value, 1);
						break;
					case 1222:
						sl3.pendingScroll = PalmUtils.toBooleanOr(value, false);
						break;
					case 1223:
						sl3.resetOnRelease = PalmUtils.toBooleanOr(value, true);
						break;
					case 1224:	// 是否支持输入
						sl3.inputEnabled = PalmUtils.toBooleanOr(value, false);
						break;
					case 1225:	// 图标
						sl3.icon = PalmUtils.toGraphicImage(value);
						break;
					case 1226:	// 图标与文字的间距
						sl3.iconGap = PalmUtils.toIntOr(value, 2);
						break;
					case 1227:
						sl3.selectedIndex = PalmUtils.toIntOr(value, -1);
						break;
					case 1228:	// 热点区域
						sl3.setHotspots(PalmUtils.toIntArray(value));
						break;
					case 1229:
						sl3.alignX = (byte) PalmUtils.toIntOr(value, 3);
						break;
					case 1230:
						sl3.hotspotMode = PalmUtils.toIntOr(value, 0);
						break;
					case 1231:
						sl3.highlightTextColor = PalmUtils.toIntOr(value, sl3.highlightTextColor);
						break;
					case 1232:
						sl3.highlightColor = PalmUtils.toIntOr(value, sl3.highlightColor);
						break;
					case 1233:
						sl3.highlightOffset = PalmUtils.toIntOr(value, sl3.highlightOffset);
						break;
					case 1234:
						sl3.highlightThickness = PalmUtils.toIntOr(value, sl3.highlightThickness);
						break;
					case 1235:
						sl3.hotspotImage = PalmUtils.toGraphicImage(value);
						break;
					case 1236:
						sl3.keywords = PalmUtils.toStringArray(value);
						break;
					case 1237:
						sl3.cellWidth = PalmUtils.toIntOr(value, sl3.cellWidth);
						break;
					case 1238:
						sl3.cellHeight = PalmUtils.toIntOr(value, sl3.cellHeight);
						break;
					case 1239:
						sl3.stateImage = PalmUtils.toPropertyItem(value);
						break;
					case 1240:
						sl3.stateKey = PalmUtils.toStringOr(value, null);
						break;
					case 1241:
						sl3.textIndent = PalmUtils.toIntOr(value, sl3.textIndent);
						break;
					case 1501:
						sl3.inputConstraint = PalmUtils.toIntOr(value, 0);
						break;
					case 1503:
						sl3.inputTitle = PalmUtils.toStringOr(value, null);
						break;
					case 1504:	// 最大输入长度
						sl3.maxLength = PalmUtils.toIntOr(value, 2000);
						break;
					case 1505:	// 输入模式
						sl3.inputStyle = PalmUtils.toIntOr(value, 2);
						break;
					case 1506:
						sl3.okLabel = PalmUtils.toStringOr(value, null);
						break;
					case 1507:
						sl3.cancelLabel = PalmUtils.toStringOr(value, null);
						break;
					}
					break;
				}
				case 4: {
					ScrollableLayout mark = (ScrollableLayout) comp;
					switch (property.state) {
					case 1001:
						mark.layout = (byte) PalmUtils.toIntOr(value, 3);
						break;
					case 1002:
						mark.extraFlag = PalmUtils.toBooleanOr(value, false);
						break;
					case 1003:
						mark.spacingX = PalmUtils.toIntOr(value, 0);
						break;
					case 1004:
						mark.spacingY = PalmUtils.toIntOr(value, 0);
						break;
					case 1005:
						mark.columns = PalmUtils.toIntOr(value, 1);
						break;
					case 1006:
						mark.rows = PalmUtils.toIntOr(value, 1);
						break;
					case 1007:
						mark.effectOrder = (byte) PalmUtils.toIntOr(value, mark.effectOrder);
						break;
					case 1008:
						mark.leftToRight = PalmUtils.toIntOr(value, mark.leftToRight ? 1 : 0) != 0;
						break;
					case 1009:
						mark.topToBottom = PalmUtils.toIntOr(value, mark.topToBottom ? 1 : 0) != 0;
						break;
					case 1010:
						mark.effectType = (byte) PalmUtils.toIntOr(value, mark.effectType);
						break;
					case 1011:
						mark.effectDuration = PalmUtils.toIntOr(value, mark.effectDuration);
						break;
					case 1012:
						mark.effectDelayPercent = PalmUtils.toIntOr(value, mark.effectDelayPercent);
						break;
					case 1013:
						mark.effectEase = PalmUtils.toIntOr(value, mark.effectEase ? 1 : 0) != 0;
						break;
					case 1014:
						mark.effectInverse = PalmUtils.toIntOr(value, mark.effectInverse ? 1 : 0) != 0;
						break;
					case 1015:
						mark.skipFirst = PalmUtils.toIntOr(value, mark.skipFirst ? 1 : 0) != 0;
						break;
					case 1016:
						mark.dragHighlightColor = PalmUtils.toIntOr(value, mark.dragHighlightColor);
						break;
					case 1017:
						mark.swapSteps = PalmUtils.toIntOr(value, mark.swapSteps);
						break;
					case 1018:
						mark.touchScrollEnabled = PalmUtils.toIntOr(value, mark.touchScrollEnabled ? 1 : 0) != 0;
						break;
					case 1019:
						mark.setFocusImage(PalmUtils.toGraphicImage(value));
						break;
					case 1021:
						mark.loopEnabled = PalmUtils.toIntOr(value, mark.loopEnabled ? 1 : 0) != 0;
						break;
					}
					break;
				}
				case 8: {
					ScrollList list = (ScrollList) comp;
					switch (property.state) {
					case 1002:
						list.fixedItemSpacing = PalmUtils.toBooleanOr(value, false);
						break;
					case 1003:
						list.itemSpacing = PalmUtils.toIntOr(value, 0);
						break;
					case 1009:
						list.forwardDirection = PalmUtils.toIntOr(value, list.forwardDirection ? 1 : 0) != 0;
						break;
					case 1010:
						list.effectType = (byte) PalmUtils.toIntOr(value, list.effectType);
						break;
					case 1011:
						list.effectDuration = PalmUtils.toIntOr(value, list.effectDuration);
						break;
					case 1012:
						list.effectPercent = PalmUtils.toIntOr(value, list.effectPercent);
						break;
					case 1013:
						list.effectLoop = PalmUtils.toIntOr(value, list.effectLoop ? 1 : 0) != 0;
						break;
					case 1014:
						list.effectFlag = PalmUtils.toIntOr(value, list.effectFlag ? 1 : 0) != 0;
						break;
					case 1015:
						list.skipFirstItem = PalmUtils.toIntOr(value, list.skipFirstItem ? 1 : 0) != 0;
						break;
					case 1018:
						list.dragEnabled = PalmUtils.toIntOr(value, list.dragEnabled ? 1 : 0) != 0;
						break;
					case 1101:
						list.keepSelection = PalmUtils.toBooleanOr(value, false);
						break;
					case 1102:
						list.focusedImageIndex = PalmUtils.toIntOr(value, -1);
						break;
					case 1103:
						list.unfocusedImageIndex = PalmUtils.toIntOr(value, -1);
						break;
					case 1104:
						list.wrapAtEdge = PalmUtils.toIntOr(value, list.wrapAtEdge ? 1 : 0) != 0;
						break;
					}
					break;
				}
				case 9: {
					SlideBar pb = (SlideBar) comp;
					switch (property.state) {
					case 1401:
						pb.direction = PalmUtils.toIntOr(value, 0);
						break;
					case 1402:
						pb.offsetX = PalmUtils.toIntOr(value, 0);
						break;
					case 1403:
						pb.offsetY = PalmUtils.toIntOr(value, 0);
						break;
					case 1404:
						pb.trackLength = PalmUtils.toIntOr(value, 0);
						break;
					case 1405:
						pb.pendingThumb = PalmUtils.toGraphicImage(value);
						break;
					case 3000:
						pb.drawMode = PalmUtils.toIntOr(value, 0);
						break;
					case 3001:
						pb.stepScale = PalmUtils.toIntOr(value, 1);
						if (pb.stepScale <= 0) {
							pb.stepScale = 1;
						}
						break;
					case 3002:
						pb.frameImage = PalmUtils.toGraphicImage(value);
						break;
					case 3003:
						pb.cellWidth = PalmUtils.toIntOr(value, 0);
						break;
					case 3004:
						pb.cellHeight = PalmUtils.toIntOr(value, 0);
						break;
					case 3005:
						pb.trackColor = PalmUtils.toIntOr(value, 0);
						break;
					case 3006:
						pb.thumbColor = PalmUtils.toIntOr(value, 0);
						break;
					}
					break;
				}
				case 11: {
					FrameAnimation anim = (FrameAnimation) comp;
					switch (property.state) {
					case 1701:
						anim.autoPlay = PalmUtils.toBooleanOr(value, true);
						break;
					case 1702:
						anim.sourceImage = PalmUtils.toGraphicImage(value);
						break;
					case 1703:
						anim.mode = (byte) PalmUtils.toIntOr(value, 0);
						break;
					case 1704:
						anim.setFrameBounds(PalmUtils.toIntArray(value));
						break;
					case 1705:
						anim.setFrameOffsets(PalmUtils.toIntArray(value));
						break;
					case 1706:
						anim.setFrameSizes(PalmUtils.toIntArray(value));
						break;
					case 1707:
						anim.setSequences(PalmUtils.toStringOr(value, null));
						break;
					case 1708:
						anim.setSequence(PalmUtils.toIntOr(value, -1));
						break;
					case 1709:
						anim.ticksPerFrame = PalmUtils.toIntOr(value, 1);
						break;
					case 1710:
						anim.loopCount = PalmUtils.toIntOr(value, -1);
						break;
					case 1711:
						anim.loopPauseMs = PalmUtils.toIntOr(value, 0);
						break;
					case 1712:
						anim.cellWidth = PalmUtils.toIntOr(value, 0);
						break;
					case 1713:
						anim.cellHeight = PalmUtils.toIntOr(value, 0);
						break;
					}
					break;
				}
				case 17: {
					ChatPanel cPanel = (ChatPanel) comp;
					
					// Properties 1950 to 1999 each queue a message taken from a string array,
					// before the named cases are checked.
					if (property.state >= 1950 && property.state <= 1999) {
						cPanel.queueMessage(PalmUtils.toStringArray(value));
						break;
					}
					
					switch (property.state) {
					case 1901: {
						// 格式: 提示文字|文字颜色
						String[] parts = PalmUtils.splitString(PalmUtils.toStringOr(value, ""), "|");
						cPanel.inputHint = parts[0];
						if (parts.length > 1) {
							cPanel.textColor = PalmUtils.toIntOr(parts[1], 16777215);
						}
						break;
					}
					case 1902:
						cPanel.setInputText(String.valueOf(PalmUtils.toIntOr(value, 0)));
						break;
					case 1904:
						cPanel.itemSpacing = PalmUtils.toIntOr(value, 2);
						break;
					case 1905:
						cPanel.faceImage = PalmUtils.toGraphicImage(value);
						break;
					case 1906:
						cPanel.quickPhrases = PalmUtils.toStringArray(value);
						break;
					case 1907:
						cPanel.toolIcon = PalmUtils.toGraphicImage(value);
						break;
					case 1908:
						cPanel.cellWidth = PalmUtils.toIntOr(value, 20);
						break;
					case 1909:
						cPanel.cellHeight = PalmUtils.toIntOr(value, 20);
						break;
					case 1910:
						cPanel.maxMessages = PalmUtils.toIntOr(value, 50);
						break;
					case 1911:
						cPanel.setCharLimit(PalmUtils.toIntOr(value, 70));
						break;
					case 1912:
						cPanel.inputPanelHeight = PalmUtils.toIntOr(value, 70);
						break;
					case 1913:
						cPanel.maxChars = PalmUtils.toIntOr(value, 27826);
						break;
					case 1914:
						cPanel.recipientCode = PalmUtils.toIntOr(value, 2128565);
						break;
					case 1915:
						cPanel.recipientFlag = PalmUtils.toIntOr(value, 0);
						break;
					case 1916:
						cPanel.requestUrl = PalmUtils.toStringOr(value, null);
						break;
					}
					break;
				}
				case 21: {
					ScrollBar sb = (ScrollBar) comp;
					switch (property.state) {
					case 1401:
						sb.orientation = (byte) PalmUtils.toIntOr(value, 0);
						break;
					case 1402:
						sb.barOffsetX = PalmUtils.toIntOr(value, 0);
						break;
					case 1403:
						sb.barOffsetY = PalmUtils.toIntOr(value, 0);
						break;
					case 1404:
						sb.trackLength = PalmUtils.toIntOr(value, 0);
						break;
					case 1405:
						sb.thumbImage = PalmUtils.toGraphicImage(value);
						break;
					case 1406:
						sb.autoHide = PalmUtils.toBooleanOr(value, false);
						break;
					case 1407:
						sb.thumbMode = (byte) PalmUtils.toIntOr(value, 0);
						break;
					case 1408:
						sb.trackStartImage = PalmUtils.toGraphicImage(value);
						break;
					case 1409:
						sb.trackEndImage = PalmUtils.toGraphicImage(value);
						break;
					case 1410:
						sb.minThumbSize = PalmUtils.toIntOr(value, 0);
						break;
					case 1411:
						sb.messageDelay = PalmUtils.toIntOr(value, 0);
						break;
					}
					break;
				}
				case 22: {
					AutoScrollPanel autoPanel = (AutoScrollPanel) comp;
					switch (property.state) {
					case 1001:
						autoPanel.axisMode = (byte) PalmUtils.toIntOr(value, 3);
						break;
					case 1002:
						autoPanel.alignEnd = PalmUtils.toBooleanOr(value, false);
						break;
					case 1601:
						autoPanel.gap = PalmUtils.toIntOr(value, 0);
						break;
					case 1603:
						autoPanel.direction = (byte) PalmUtils.toIntOr(value, 0);
						break;
					case 1604:
						autoPanel.setOffset(PalmUtils.toIntOr(value, 0));
						break;
					case 1605:
						autoPanel.speed = PalmUtils.toIntOr(value, 1);
						break;
					case 1606:
						autoPanel.distanceLimit = PalmUtils.toIntOr(value, -1);
						break;
					case 1607:
						autoPanel.pauseMillis = PalmUtils.toIntOr(value, 0);
						break;
					case 1608:
						autoPanel.frameInterval = PalmUtils.toIntOr(value, 1);
						break;
					}
					break;
				}
				case 23: {
					MenuWheel wheel = (MenuWheel) comp;
					// Properties 1840 to 1859 set normal icons 0 to 19, and 1860 to 1879 set
					// active icons 0 to 19. Example: 1845 is normal icon 5.
					if (property.state >= 1840 && property.state <= 1859) {
						wheel.setNormalIcon(property.state - 1840, value);
						break;
					}
					if (property.state >= 1860 && property.state <= 1879) {
						wheel.setActiveIcon(property.state - 1860, value);
						break;
					}
					switch (property.state) {
					case 1004:
						wheel.remainderThreshold = PalmUtils.toIntOr(value, 0);
						break;
					case 1605:
						wheel.slideStep = PalmUtils.toIntOr(value, 2);
						break;
					case 1801:
						wheel.setItemNames(PalmUtils.toStringArray(value));
						break;
					case 1802:
						wheel.selectedIndex = PalmUtils.toIntOr(value, 0);
						break;
					case 1803:
						wheel.setNormalBackground(value);
						break;
					case 1804:
						wheel.setActiveBackground(value);
						break;
					case 1805:
						wheel.itemOffsetX[0] = PalmUtils.toIntOr(value, 0);
						break;
					case 1806:
						wheel.itemOffsetX[1] = PalmUtils.toIntOr(value, 0);
						break;
					case 1807:
						wheel.setNormalSize(PalmUtils.toIntArray(value));
						break;
					case 1808:
						wheel.setActiveSize(PalmUtils.toIntArray(value));
						break;
					case 1809:
						wheel.setLeftLabel(0, PalmUtils.toGraphicImage(value));
						break;
					case 1810:
						wheel.setLeftLabel(1, PalmUtils.toGraphicImage(value));
						break;
					case 1811:
						wheel.setRightLabel(0, PalmUtils.toGraphicImage(value));
						break;
					case 1812:
						wheel.setRightLabel(1, PalmUtils.toGraphicImage(value));
						break;
					case 1813:
						wheel.leftLabelPosition = PalmUtils.toIntArray(value);
						break;
					case 1814:
						wheel.rightLabelPosition = PalmUtils.toIntArray(value);
						break;
					case 1815:
						wheel.normalIconX = PalmUtils.toIntArray(value);
						break;
					case 1816:
						wheel.activeIconX = PalmUtils.toIntArray(value);
						break;
					case 1817:
						wheel.normalIconY = PalmUtils.toIntArray(value);
						break;
					case 1818:
						wheel.radius = PalmUtils.toIntOr(value, wheel.radius);
						break;
					case 1819:
						wheel.curveFactor = PalmUtils.toIntOr(value, wheel.curveFactor);
						break;
					case 1820:
						wheel.itemOffsetY[0] = PalmUtils.toIntOr(value, 0);
						break;
					case 1821:
						wheel.itemOffsetY[1] = PalmUtils.toIntOr(value, 0);
						break;
					case 1822:
						wheel.setNormalIconPositions(PalmUtils.toIntArray(value));
						break;
					case 1823:
						wheel.setActiveIconPositions(PalmUtils.toIntArray(value));
						break;
					case 1824:
						wheel.putLeftLabel(0, PalmUtils.toGraphicImage(value));
						break;
					case 1825:
						wheel.putLeftLabel(1, PalmUtils.toGraphicImage(value));
						break;
					case 1826:
						wheel.putRightLabel(0, PalmUtils.toGraphicImage(value));
						break;
					case 1827:
						wheel.putRightLabel(1, PalmUtils.toGraphicImage(value));
						break;
					case 1828:
						wheel.leftMarkPosition = PalmUtils.toIntArray(value);
						break;
					case 1829:
						wheel.rightMarkPosition = PalmUtils.toIntArray(value);
						break;
					case 1830:
						wheel.layoutSpan = PalmUtils.toIntOr(value, wheel.layoutSpan);
						break;
					case 1831: {
						// 取值范围: 两个点，保证第一个点为较小值
						int[] bounds = PalmUtils.toIntArray(value);
						if (bounds.length >= 4) {
							wheel.itemBounds[0][0] = bounds[0];
							wheel.itemBounds[0][1] = bounds[1];
							wheel.itemBounds[1][0] = bounds[2];
							wheel.itemBounds[1][1] = bounds[3];
							int minX = wheel.itemBounds[0][0];
							if (minX > wheel.itemBounds[1][0]) {
								wheel.itemBounds[0][0] = wheel.itemBounds[1][0];
								wheel.itemBounds[1][0] = minX;
							}
							int minY = wheel.itemBounds[0][1];
							if (minY > wheel.itemBounds[1][1]) {
								wheel.itemBounds[0][1] = wheel.itemBounds[1][1];
								wheel.itemBounds[1][1] = minY;
							}
						}
						break;
					}
					case 1832:
						wheel.centerShift = PalmUtils.toIntOr(value, wheel.centerShift);
						break;
					case 1833:
						wheel.marginOffset = PalmUtils.toIntOr(value, wheel.centerShift);
						break;
					case 1834:
						wheel.activeIconY = PalmUtils.toIntArray(value);
						break;
					case 1880:
						wheel.overlay = PalmUtils.toGraphicImage(value);
						break;
					case 1881:
						wheel.useNativeList = PalmUtils.toBooleanOr(value, false);
						break;
					case 1882:
						wheel.setImageUrls(PalmUtils.toStringArray(value));
						break;
					}
					break;
				}
				case 24: {
					CountdownTimer cd = (CountdownTimer) comp;
					switch (property.state) {
					case 2001:
						cd.duration = PalmUtils.toLongOr(value, 0L);
						break;
					case 2002:
						cd.running = PalmUtils.toBooleanOr(value, true);
						break;
					}
					break;
				}
				case 25: {
					StageProgressBar gdp = (StageProgressBar) comp;
					// Properties 2105 to 2108 set stage images 0 to 3.
					if (property.state >= 2105 && property.state <= 2108) {
						gdp.setStageImage(property.state - 2105, PalmUtils.toGraphicImage(value));
						break;
					}
					switch (property.state) {
					case 2101:
						gdp.mode = (byte) PalmUtils.toIntOr(value, 0);
						break;
					case 2102:
						gdp.fillTile = PalmUtils.toGraphicImage(value);
						break;
					case 2103:
						gdp.setThresholds(PalmUtils.toByteArray(value));
						break;
					case 2104:
						gdp.allocateStageImages(PalmUtils.toIntOr(value, 1));
						break;
					}
					break;
				}
				case 26: {
					PageListPanel pvb = (PageListPanel) comp;
					switch (property.state) {
					case 1003:
						pvb.itemGap = PalmUtils.toIntOr(value, 0);
						break;
					case 1004:
						pvb.columnGap = PalmUtils.toIntOr(value, 0);
						break;
					case 1018:
						pvb.scrollEnabled = PalmUtils.toIntOr(value, pvb.scrollEnabled ? 1 : 0) != 0;
						break;
					case 1222:
						pvb.snapEnabled = PalmUtils.toBooleanOr(value, false);
						break;
					case 1227:
						pvb.scrollStep = PalmUtils.toIntOr(value, -1);
						break;
					case 2201:
						pvb.endMarkId = PalmUtils.toIntOr(value, -1);
						break;
					case 2202:
						pvb.startMarkId = PalmUtils.toIntOr(value, -1);
						break;
					case 2203:
						pvb.markSize = PalmUtils.toIntOr(value, 0);
						break;
					case 2204:
						pvb.tailPadding = PalmUtils.toIntOr(value, 0);
						break;
					case 2205:
						pvb.setRowGaps(PalmUtils.toIntArray(value));
						break;
					case 2206:
						pvb.setRowAlignments(PalmUtils.toIntArray(value));
						break;
					}
					break;
				}
				case 27: {
					ImageBrowser browser = (ImageBrowser) comp;
					switch (property.state) {
					case 2301:
						browser.sourceKey = PalmUtils.toStringOr(value, null);
						break;
					case 2302:
						browser.contentWidth = PalmUtils.toIntOr(value, 0);
						break;
					case 2303:
						browser.contentHeight = PalmUtils.toIntOr(value, 0);
						break;
					case 2304:
						browser.borderColor = PalmUtils.toIntOr(value, 13224393);
						break;
					case 2305:
						browser.backColor = PalmUtils.toIntOr(value, 16777198);
						break;
					case 2306:
						browser.addImage(PalmUtils.toGraphicImage(value), -1);
						break;
					case 2307:
						browser.editing = PalmUtils.toBooleanOr(value, false);
						break;
					case 2308:
						browser.editType = PalmUtils.toIntOr(value, 0);
						break;
					case 2309:
						browser.editAngle = PalmUtils.toIntOr(value, 0);
						break;
					case 2310:
						browser.editX = PalmUtils.toIntOr(value, 0);
						break;
					case 2311:
						browser.editY = PalmUtils.toIntOr(value, 0);
						break;
					case 2312:
						browser.editDeltaX = PalmUtils.toIntOr(value, 0);
						break;
					case 2313:
						browser.editDeltaY = PalmUtils.toIntOr(value, 0);
						break;
					case 2314:
						browser.editPadding = PalmUtils.toIntOr(value, 2);
						break;
					case 2315:
						browser.maxImages = PalmUtils.toIntOr(value, 1);
						break;
					case 2316:
						browser.bufferSize = PalmUtils.toIntOr(value, 1);
						break;
					case 2317:
						browser.preloadAhead = PalmUtils.toIntOr(value, 0);
						break;
					case 2318:
						browser.effectDuration = PalmUtils.toIntOr(value, 500);
						break;
					case 2319:
						browser.stripeCount = PalmUtils.toIntOr(value, 6);
						break;
					case 2320:
						browser.gridRows = PalmUtils.toIntOr(value, 10);
						break;
					case 2321:
						browser.gridCols = PalmUtils.toIntOr(value, 10);
						break;
					case 2323:
						browser.spareCount = PalmUtils.toIntOr(value, 5);
						break;
					case 2324:
						browser.setRandomEffects(PalmUtils.toIntArray(value));
						break;
					case 2325:
						browser.verticalAlign2 = PalmUtils.toIntOr(value, 1);
						break;
					case 2326:
						browser.horizontalAlign2 = PalmUtils.toIntOr(value, 4);
						break;
					case 2329:
						browser.cacheEnabled = PalmUtils.toBooleanOr(value, false);
						break;
					case 2330:
						browser.dissolveCell = PalmUtils.toIntOr(value, 10);
						break;
					case 2331:
						browser.setFrameSizes(PalmUtils.toIntArray(value));
						break;
					case 2332:
						browser.setPageEffects(PalmUtils.toIntArray(value));
						break;
					case 2334:
						browser.elastic = PalmUtils.toBooleanOr(value, false);
						break;
					case 2335:
						browser.captureBuffer = PalmUtils.toBooleanOr(value, false);
						break;
					case 2336:
						browser.setBackgroundImage(PalmUtils.toGraphicImage(value));
						break;
					}
					break;
				}
				case 28: {
					SoundPlayer sound = (SoundPlayer) comp;
					switch (property.state) {
					case 1710:
						sound.loopCount = PalmUtils.toIntOr(value, 1);
						break;
					case 2401:
						sound.mediaType = PalmUtils.toIntOr(value, 1);
						break;
					case 2402:
						// The value must be a TaggedBytes; any other value throws and is caught at
						// the end of the method.
						sound.soundFile = ((TaggedBytes) value).data;
						break;
					case 2403:
						sound.startOnInit = PalmUtils.toBooleanOr(value, false);
						break;
					case 2404:
						sound.volume = PalmUtils.toIntOr(value, GameConfig.maxRecords);
						break;
					}
					break;
				}
				case 29: {
					CameraControl cc6 = (CameraControl) comp;
					switch (property.state) {
					case 1502:
						cc6.caption2 = PalmUtils.toStringOr(value, null);
						break;
					case 2501:
						cc6.targetWidth = PalmUtils.toIntOr(value, 0);
						break;
					case 2502:
						cc6.targetHeight = PalmUtils.toIntOr(value, 0);
						break;
					}
					break;
				}
				case 30: {
					VideoPlayer plCtrl = (VideoPlayer) comp;
					switch (property.state) {
					case 2404:
						plCtrl.volumeStep = PalmUtils.toIntOr(value, 40);
						break;
					case 2901:
						plCtrl.setUrl(PalmUtils.toStringOr(value, null));
						break;
					case 2902:
						plCtrl.autoStart = PalmUtils.toBooleanOr(value, false);
						break;
					case 2903:
						plCtrl.fullscreenOnStart = PalmUtils.toBooleanOr(value, true);
						break;
					case 2904:
						plCtrl.mode = PalmUtils.toIntOr(value, 1);
						break;
					case 2905:
						plCtrl.muted = PalmUtils.toBooleanOr(value, false);
						break;
					case 2906:
						plCtrl.assignPendingSlide(PalmUtils.toStringOr(value, null));
						break;
					case 2907:
						plCtrl.assignPendingMute(PalmUtils.toStringOr(value, null));
						break;
					case 2908:
						plCtrl.timeout = PalmUtils.toIntOr(value, 0);
						break;
					case 2909:
						plCtrl.seekLimit = PalmUtils.toIntOr(value, 30000);
						if (plCtrl.seekLimit <= 0) {
							plCtrl.seekLimit = 30000;
						}
						break;
					case 2910:
						plCtrl.assignPendingPath(PalmUtils.toStringOr(value, null));
						break;
					case 2911:
						plCtrl.assignPendingStatus(PalmUtils.toStringOr(value, null));
						break;
					}
					break;
				}
				case 31: {
					ToggleButton tButton = (ToggleButton) comp;
					switch (property.state) {
					case 2601:
						tButton.mode = (byte) PalmUtils.toIntOr(value, 0);
						break;
					case 2602:
						tButton.buttons[0][0] = PalmUtils.toGraphicImage(value);
						break;
					case 2603:
						tButton.buttons[0][1] = PalmUtils.toGraphicImage(value);
						break;
					case 2604:
						tButton.buttons[1][0] = PalmUtils.toGraphicImage(value);
						break;
					case 2605:
						tButton.buttons[1][1] = PalmUtils.toGraphicImage(value);
						break;
					case 2606:
						tButton.buttons[2][0] = PalmUtils.toGraphicImage(value);
						break;
					case 2607:
						tButton.buttons[3][0] = PalmUtils.toGraphicImage(value);
						break;
					case 2608:
						tButton.gap = PalmUtils.toIntOr(value, tButton.gap);
						break;
					case 2609:
						tButton.padLeft = PalmUtils.toIntOr(value, tButton.padLeft);
						break;
					case 2610:
						tButton.padTop = PalmUtils.toIntOr(value, tButton.padTop);
						break;
					}
					break;
				}
				case 32: {
					BrowserView bs = (BrowserView) comp;
					switch (property.state) {
					case 2701:
						bs.url = PalmUtils.toStringOr(value, bs.url);
						break;
					case 2702:
						bs.proxyReady = PalmUtils.toBooleanOr(value, bs.proxyReady);
						break;
					case 2703:
						bs.pendingUrl = PalmUtils.toStringOr(value, bs.pendingUrl);
						break;
					}
					break;
				}
				// DateTimeView receives every property number and value and interprets them
				// itself.
				case 33:
					((DateTimeView) comp).setAttribute(property.state, value);
					break;
				case 36: {
					MapControl od = (MapControl) comp;
					switch (property.state) {
					case 2701:
						od.homePage = PalmUtils.toStringOr(value, null);
						break;
					case 2915:
						od.uploadEnabled = PalmUtils.toBooleanOr(value, false);
						break;
					case 2918:
						od.status = PalmUtils.toIntOr(value, 0);
						break;
					case 2920:
						od.address = PalmUtils.toStringOr(value, null);
						break;
					case 2921:
						od.pageIndex = PalmUtils.toIntOr(value, 12);
						break;
					}
					break;
				}
				case 38: {
					LocationService2 location = (LocationService2) comp;
					switch (property.state) {
					case 3801:
						location.productType = PalmUtils.toIntOr(value, 2);
						break;
					case 3802:
						location.appKey = PalmUtils.toStringOr(value, "");
						break;
					case 3803:
						location.accessType = PalmUtils.toIntOr(value, 3);
						break;
					case 3804:
						location.accessParam = PalmUtils.toStringOr(value, "");
						break;
					}
					break;
				}
				case 42: {
					QrCodeCaptureView qrcap = (QrCodeCaptureView) comp;
					switch (property.state) {
					case 2501:
						qrcap.width2 = PalmUtils.toIntOr(value, 0);
						break;
					case 2502:
						qrcap.height2 = PalmUtils.toIntOr(value, 0);
						break;
					}
					break;
				}
				case 43: {
					RefreshHeader header = (RefreshHeader) comp;
					switch (property.state) {
					case 1201: {
						int level = PalmUtils.toIntOr(value, Integer.MAX_VALUE);
						if (level >= 0) {
							header.offsetY = PalmUtils.getLevelValue(level);
						} else {
							header.offsetY = -level;
						}
						break;
					}
					case 4300:
						header.textColor = PalmUtils.toIntOr(value, 0);
						break;
					case 4301:
						header.textX = PalmUtils.toIntOr(value, Integer.MAX_VALUE);
						break;
					case 4302:
						header.pullText = PalmUtils.toStringOr(value, header.pullText);
						break;
					case 4303:
						header.releaseText = PalmUtils.toStringOr(value, header.releaseText);
						break;
					case 4304:
						header.loadingText = PalmUtils.toStringOr(value, header.loadingText);
						break;
					case 4305:
						header.updateLabel = PalmUtils.toPropertyItem(value);
						break;
					case 4306:
						header.arrowImage = PalmUtils.toGraphicImage(value);
						break;
					case 4307:
						header.loadingImage = PalmUtils.toGraphicImage(value);
						break;
					case 4308:
						header.atTop = PalmUtils.toBooleanOr(value, true);
						break;
					}
					break;
				}
				case 45: {
					RichTextView ld1 = (RichTextView) comp;
					switch (property.state) {
					case 1018:
						ld1.scrollEnabled = PalmUtils.toBooleanOr(value, ld1.scrollEnabled);
						break;
					case 1201: {
						int level = PalmUtils.toIntOr(value, 0);
						if (level >= 0) {
							ld1.fontStyle = PalmUtils.getLevelValue(level);
						} else {
							ld1.fontStyle = -level;
						}
						break;
					}
					case 1202:
						ld1.fontSize = PalmUtils.toIntOr(value, 0);
						break;
					case 4300:
						ld1.defaultColor2 = PalmUtils.toPropertyItem(value);
						break;
					case 4500:
						ld1.setText(PalmUtils.toStringOr(value, null));
						break;
					}
					break;
				}
				default:
					break;
			}

		} catch (Exception e) {
			e.printStackTrace();
			GameActivity.printException(e);
		}
	}

	/**
	 * 下一个序列号
	 */
	private static synchronized long nextSeqId() {
		// synchronized, so concurrent callers each get a distinct id. Ids start at 1 again after
		// fillHeaders resets the counter.
		return ++lastSeqId;
	}
	
	public static int getSeqNum(){
		return seqNum;
	}

	public static int peekNextSeqNum(){
		// Computes the next value without changing state, wrapping from Integer.MAX_VALUE back to
		// 1 so the sequence never returns 0 or goes negative.
		return seqNum == Integer.MAX_VALUE ? 1 : seqNum + 1;
	}
	
	public static int nextSeqNum(){
		// Advances the counter and returns the new value; getSeqNum reads the same value without
		// changing it.
		seqNum = peekNextSeqNum();
		return seqNum;
	}
	
	/**
	 * 获取SOCKET协议响应头
	 * 
	 * @return SOCKET协议响应头
	 */
	public static byte[] getSocketHeader() {
		// The header is built once and cached. If UTF-8 is not supported, the platform default
		// charset is used, and every caller gets the same array.
		if (socketHeader == null) {
			try {
				socketHeader = "SOCKET/1.0 200 OK\r\n\r\n".getBytes("UTF-8");
			} catch (Exception e) {
				// 不支持utf8编码
				socketHeader = "SOCKET/1.0 200 OK\r\n\r\n".getBytes();
			}
		}
		return socketHeader;
	}

}
