package com.evnenex.mtk.control;

/**
 * 可滚动控件接口
 * @remark 实现该接口的控件才允许添加Scrollbar到其中
 */
public interface ScrollAble {

    /**
     * 获取当前滚动位置
     * @param nOrientation 方向, 由Scrollbar.orientation表示
     * @return 返回当前滚动的像素坐标
     */
    public int getPosition(int nOrientation);
	/**
	* 获取滚动范围
	* @param nOrientation 方向, 由Scrollbar.orientation表示
	* @return 滚动范围的像素长度，至少为0
	*/
    public int getRange(int nOrientation);

	/**
	 * 可视区域范围
	 * @param nOrientation 方向, 由Scrollbar.orientation表示
	 * @return 可视区域范围的像素长度, 至少为0
	 */
    public int getViewLength(int nOrientation);
	/**
	 * 滚动到起点
	 * @param nOrientation 方向, 由Scrollbar.orientation表示
	 */
    public void scrollToStart(int nOrientation);
	/**
	 * 滚动当前位置+偏移量
	 * @param offset 差量，大于0向下或右移动，小于0向上或左移动
	 */
	public void scrollBy(int nOrientation, int offset);
	/**
	 * 检查能否移动
	 * @param offset 差量
	 * @return 能，返回true；否则，返回false
	 */
    public boolean canScrollBy(int nOrientation, int offset);

    /**
     * 滚动到终点
     */
    public void scrollToEnd(int nOrientation);
}
