/*
 * Turns mouse input over DOM-type columns into order actions: placing, cancelling, moving and
 * resizing orders. getHitIndex claims the pointer with index 2 over a DOM column. mouseMoved
 * gathers orders near the pointer's price and builds a cursor showing what each button would do,
 * and mousePressed and mouseReleased pick the triggers set for press or release and pass them to
 * handleClick. A later press cancels or modifies the pendingOrders found on move, modify flags
 * armed on press are acted on at release, and consumeEvents keeps events consumed from the acting
 * press until release clears it.
 */
package velox.bookmap;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;
import javax.swing.table.TableColumnModel;

import velox.common.Utils;
import velox.config.beans.DomSettings;
import velox.config.beans.DomSettings.ClickTrigger;
import velox.config.beans.DomSettings.DomSubcolumnSettings;
import velox.config.beans.DomSettings.OrderAction;

public class DomColumnMouseHandler extends ChartMouseModule {

	private final BookMapChart viewport;
	private final InstrumentTracker instrument;
	private final ArrayList<Column> columns;
	private final Supplier<BookSampler> ladderSupplier;
	private final Supplier<TableColumnModel> columnModelSupplier;
	/**
	 * Orders near the pointer, refreshed by mouseMoved and kept only for the sides the subcolumn
	 * shows; cleared after a cancel and on every release.
	 */
	private List<Order> pendingOrders = new ArrayList<Order>();
	/**
	 * Armed by handleClick on press and read in mouseReleased; every press resets all four. The
	 * All flags are set for any price or size modify, and the Single flags then narrow it to one
	 * order.
	 */
	private boolean priceModifyAll = false;
	private boolean priceModifySingle = false;
	private boolean sizeModifyAll = false;
	private boolean sizeModifySingle = false;
	/**
	 * Where the last press happened; a release at exactly this point counts as a click.
	 */
	private Point pressPoint = null;
	/**
	 * Set once an action is taken, so drag and release events stay consumed until mouseReleased
	 * clears it.
	 */
	private boolean consumeEvents = false;
	/**
	 * Kept so onModifiersChanged can replay the last move with new modifier keys.
	 */
	private MouseEvent lastMouseEvent = null;
	/**
	 * Paint data of the last DOM column the pointer moved over; press and release also use it to
	 * find the slice under x.
	 */
	private DomColumn columnState;

	public DomColumnMouseHandler(
			SettingsNavigator chartMenuManager,
			BookMapChart viewport,
			InstrumentTracker instrument,
			ArrayList<Column> columns,
			Supplier<BookSampler> ladderSupplier,
			Supplier<TableColumnModel> columnModelSupplier
	) {
		super(chartMenuManager);
		this.viewport = viewport;
		this.instrument = instrument;
		this.columns = columns;
		this.ladderSupplier = ladderSupplier;
		this.columnModelSupplier = columnModelSupplier;
	}

	@Override
	public int getHitIndex(MouseEvent e) {

		// Without ladder data there is nothing to act on, so the module does not claim the
		// pointer.
		if (ladderSupplier.get() == null) {
			return 0;
		}

		int x = e.getX();
		TableColumnModel columnModel = columnModelSupplier.get();
		// getColumnIndexAtX returns -1 when x is outside every column.
		int columnIndex = columnModel.getColumnIndexAtX(x);

		if (columnIndex == -1) {
			return 0;
		}

		SettingsColumn column = (SettingsColumn) columnModel.getColumn(columnIndex);

		if (ColumnType.valueOf(column.getSettings().getType()).isDom()) {
			// Index 2 loses to the drawing (101) and drag (102) modules whenever they also claim
			// the point, since the dispatcher picks the highest.
			return 2;
		} else {
			return 0;
		}
	}

	@Override
	public void mouseMoved(MouseEvent e) {

		// Stored before any early return, so modifier replays always use the newest pointer
		// position.
		lastMouseEvent = e;

		int x = e.getX();
		TableColumnModel columnModel = columnModelSupplier.get();
		int columnIndex = columnModel.getColumnIndexAtX(x);

		if (columnIndex == -1) {
			return;
		}

		SettingsColumn column = (SettingsColumn) columnModel.getColumn(columnIndex);
		Point p = e.getPoint();

		// columnState keeps the last DomColumn seen. Over a column whose content is not a
		// DomColumn, the previous one stays in use; before any was seen there is nothing to do.
		if (column != null && column.getPaintData() instanceof DomColumn) {
			columnState = (DomColumn) column.getPaintData();
		}
		if (columnState == null) {
			return;
		}

		int position = columnState.findSliceIndex(x);

		// Only slice 0 of the column handles orders; elsewhere cursor and pendingOrders are left
		// as they were.
		if (position != 0) {
			return;
		}

		DomSubcolumnSettings subcolumnSettings = columns.get(columnIndex).getSettings().getDomSettings().getDomSubcolumnSettings();

		Map<ClickTrigger, OrderAction> mouseCursorActions = subcolumnSettings.getActionsWithModifiers(e);
		boolean trading = mouseCursorActions.values().stream().anyMatch(OrderAction::isOrderPlacement);
		boolean onIcon = mouseCursorActions.keySet().stream().anyMatch(t -> t.isByIcon());
		boolean tradingModeEnabled = viewport.isTradingEnabled(false, true);
		// Cancel highlighting stays off unless the pointer is later found over orders with an icon
		// trigger set.
		columnState.setCancelEnabled(false);

		double ofsPrice = viewport.getPriceAt(e.getPoint());
		boolean showBid = subcolumnSettings.isShowBidOrders();
		boolean showAsk = subcolumnSettings.isShowAskOrders();

		double pixelsPerRow = viewport.getPricePerPixel();
		int bkmCount = 4;
		// pixelsPerRow holds the price per pixel, and ofs turns a band of 4 plus the font size in
		// pixels into ticks; e.g. 0.5 price per pixel, tick 0.25 and font 12 give ceil(0.5 / 0.25
		// * 16) = 32 ticks.
		int ofs = (int) Math.ceil(pixelsPerRow / instrument.getTickSize() * (bkmCount + SettingsManager.getInstance().getGeneralSettings().getFontSettings().getFontSize()));

		// Orders within ofs ticks of the pointer's price, on the linked instrument, kept only for
		// the bid or ask side the subcolumn shows.
		pendingOrders = Utils.collectNearbyOrders(
					CrossTradeManager.getInstance().getLinkedInstrument(instrument).ordersById,
					ofsPrice,
					ofs,
					ladderSupplier.get().tickSize,
					viewport.getProvider()
				)
				.stream()
				.filter(pg -> ((pg.isBuy() && showBid) || (!pg.isBuy() && showAsk)))
				.collect(Collectors.toList());

		if (pendingOrders.size() > 0) {

			double orderPrice = pendingOrders.get(0).getEffectivePrice();
			double priceOfs = viewport.getPriceAtY(e.getPoint().y);

			// does order need to be considered?
			if (Math.round(Math.abs(orderPrice - priceOfs) / pixelsPerRow) > Math.max(bkmCount + SettingsManager.getInstance().getGeneralSettings().getFontSettings().getFontSize()/2, viewport.getHeatmapRowHeight())) {
				pendingOrders.clear();
			} else {
				// snap the point to the row of the nearest order
				double orderLevel = orderPrice;
				BookSampler bookSampler = viewport.getModel();
				// Converts the order price into a y pixel: the distance below referenceIndex *
				// tickSize plus half a tick, divided by price per pixel, so the cursor sits on the
				// order's row.
				int orderOffset = (int)Math.round((bookSampler.referenceIndex * bookSampler.tickSize - orderLevel
						+ bookSampler.tickSize / 2.0) / pixelsPerRow);
				p = new Point(p.x, orderOffset);
			}
		}

		columnState.setCursorPoint(p);

		// With no actions set, the column acts as a price-axis zoom area instead of a trading
		// area.
		if (subcolumnSettings.getActions().isEmpty()) {
			viewport.setCursorMode(BookMapChart.CursorMode.priceAxisZoom);
		} else {
			Cursor cursor = ResourceUtil.DEFAULT_CURSOR;
			viewport.setCursorMode(BookMapChart.CursorMode.none);

			if (tradingModeEnabled) {
				// Modify and cancel actions are offered only when orders are under the pointer;
				// see pickOrderAction.
				boolean ordersOnIcon = pendingOrders.size() > 0;
				OrderAction lmbCursorAction = pickOrderAction(mouseCursorActions, MouseEvent.BUTTON1, true, false, ordersOnIcon);
				OrderAction rmbCursorAction = pickOrderAction(mouseCursorActions, MouseEvent.BUTTON3, true, false, ordersOnIcon);
				OrderAction mmbCursorAction = pickOrderAction(mouseCursorActions, MouseEvent.BUTTON2, true, false, ordersOnIcon);

				OrderAction lmbCancelAction = pickOrderAction(mouseCursorActions, MouseEvent.BUTTON1, false, true, ordersOnIcon);
				OrderAction rmbCancelAction = pickOrderAction(mouseCursorActions, MouseEvent.BUTTON3, false, true, ordersOnIcon);
				OrderAction mmbCancelAction = pickOrderAction(mouseCursorActions, MouseEvent.BUTTON2, false, true, ordersOnIcon);

				// Near the slice, the icon trigger's action replaces that button's first action in
				// the cursor, and its second one is dropped.
				if (onIcon && ordersOnIcon) {

					columnState.setCancelEnabled(true);

					if (columnState.isNearSlice(x, position, viewport.getHeatmapRowHeight())) {
						Entry<ClickTrigger, OrderAction> entry = mouseCursorActions.entrySet().stream()
								.filter(kv -> kv.getKey().isByIcon())
								.findAny().orElse(null);
						ClickTrigger trigger = entry.getKey();
						OrderAction action = entry.getValue();

						if (trigger.getMouseButton() == MouseEvent.BUTTON1) {
							lmbCursorAction = action;
							lmbCancelAction = null;
						} else if (trigger.getMouseButton() == MouseEvent.BUTTON2) {
							mmbCursorAction = action;
							mmbCancelAction = null;
						} else {
							rmbCursorAction = action;
							rmbCancelAction = null;
						}

					}
				}

				// Three lines, one each for the left, middle and right button, each joining the
				// two actions picked for that button. ResourceUtil turns the code into a cursor
				// drawn in the buy and sell order colours.
				String cursorCode = ""
					+ ((lmbCursorAction != null) ? lmbCursorAction.getCursorActionCode() : "")
					+ ((lmbCancelAction != null) ? lmbCancelAction.getCursorActionCode() : "")
					+ "\n"
					+ ((mmbCursorAction != null) ? mmbCursorAction.getCursorActionCode() : "")
					+ ((mmbCancelAction != null) ? mmbCancelAction.getCursorActionCode() : "")
					+ "\n"
					+ ((rmbCursorAction != null) ? rmbCursorAction.getCursorActionCode() : "")
					+ ((rmbCancelAction != null) ? rmbCancelAction.getCursorActionCode() : "");

				cursor = ResourceUtil.getCustomCursor(cursorCode, ColorManager.getInstance().getColor("Buy Orders"), ColorManager.getInstance().getColor("Sell Orders"));

				// When a placement is possible and the store holds an event for this account, the
				// row under the cursor is recorded as its aux counter.
				if (trading && OrderClickStore.getInstance().hasEvent(instrument.account)) {
					OrderClickStore.getInstance().setAuxCounter(instrument.account, viewport.getRowAt(p));
				}
			}

			viewport.setCursor(cursor);
		}

	}

	/**
	 * Returns the first action, in the map's iteration order, bound to the given button that the
	 * flags accept. acceptModify admits placements, non-icon cancels and size modifies, and
	 * acceptCancel admits price modifies. Price, size and cancellation actions also need
	 * orderOnIcon, so with no nearby orders only placements can come back. The result is null when
	 * nothing matches.
	 */
	private OrderAction pickOrderAction(Map<ClickTrigger, OrderAction> mouseCursorActions, int button, boolean acceptModify, boolean acceptCancel, boolean orderOnIcon) {


		return mouseCursorActions.entrySet().stream()
				.filter(kv -> ((kv.getValue().isOrderPlacement() && acceptModify)
							|| (kv.getValue() == OrderAction.CANCEL_ALL || kv.getValue() == OrderAction.CANCEL_SINGLE) && !kv.getKey().isByIcon() && acceptModify
							|| kv.getValue().isOrderPriceModification() && acceptCancel
							|| kv.getValue().isOrderSizeModification() && acceptModify))
				.filter(kv -> kv.getKey().getMouseButton() == button)
				.filter(kv -> !(kv.getValue().isOrderPriceModification() || kv.getValue().isOrderSizeModification() || kv.getValue().isOrderCancellation()) || orderOnIcon)
				.map(Map.Entry::getValue)
				.findFirst().orElse(null);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Recorded before the column checks, so mouseReleased can tell a click from a drag even
		// when the press is ignored.
		pressPoint = e.getPoint();

		// Cleared so that a press which arms nothing leaves no modify pending for the release.
		priceModifyAll = false;
		priceModifySingle = false;
		sizeModifyAll = false;
		sizeModifySingle = false;

		int x = e.getX();
		TableColumnModel columnModel = columnModelSupplier.get();
		int columnIndex = columnModel.getColumnIndexAtX(x);

		if (columnIndex == -1) {
			return;
		}

		int position = columnState.findSliceIndex(x);

		if (position != 0) {
			return;
		}

		SettingsColumn column = (SettingsColumn) columnModel.getColumn(columnIndex);
		Point p = e.getPoint();

		DomSettings.DomSubcolumnSettings subcolumnSettings = columns.get(columnIndex).getSettings().getDomSettings().getDomSubcolumnSettings();

		Map<ClickTrigger, OrderAction> mouseCursorActions = subcolumnSettings.getActionsWithModifiers(e);
		boolean onIcon = mouseCursorActions.keySet().stream().anyMatch(t -> t.isByIcon());
		// Only triggers of the pressed button that fire on press are handled here; release
		// triggers wait for mouseReleased.
		Map<ClickTrigger, OrderAction> ma = mouseCursorActions.entrySet().stream()
				.filter(kv -> kv.getKey().getMouseButton() == e.getButton()) // keep triggers of the pressed button
				.filter(kv -> !kv.getKey().isOnRelease()) // skip those set for release
				.collect(Collectors.toMap(kv -> kv.getKey(), kv -> kv.getValue()));

		if (ma.isEmpty()) {
			// A double click with no press action only asks the chart to update.
			if (e.getClickCount() == 2) {
				viewport.requestUpdate();
			}
		} else {
			handleClick(ma, e, subcolumnSettings, x, p, column, position, onIcon, columnIndex);
		}

		// consumeEvents may have been set by handleClick or still be set from earlier, and then
		// the press is marked consumed.
		if (consumeEvents) {
			e.consume();
		}

	}

	/**
	 * Carries out the actions of one press or release. It cancels when an icon trigger fires near
	 * the slice or a non-icon cancel is set; otherwise, away from the slice, it places an order or
	 * arms a price or size modify for the release. With trading off, any action instead triggers
	 * Utils.handleEscape and consumes the event.
	 */
	private void handleClick(
			Map<ClickTrigger, OrderAction> ma,
			MouseEvent e,
			DomSubcolumnSettings subcolumnSettings,
			int x,
			Point p,
			SettingsColumn column,
			int position,
			boolean onIcon,
			int columnIndex
	) {
		if (!viewport.isTradingEnabled(false, true)) {
			if (!ma.isEmpty()) {
				Utils.handleEscape(instrument, true);
				consumeEvents = true;
				e.consume();
			}
			return;
		}

		boolean restrictMenu = subcolumnSettings.isRestrictMenuToSubheaders();
		// With the menu restricted to subheaders, a right press here is always consumed.
		if (restrictMenu && SwingUtilities.isRightMouseButton(e)) {
			consumeEvents = true;
		}

		boolean onIconButton = ma.keySet().stream().anyMatch(t -> t.isByIcon());
		boolean onEntryButton = ma.entrySet().stream().anyMatch(kv -> !kv.getKey().isByIcon() && (kv.getValue() == OrderAction.CANCEL_ALL || kv.getValue() == OrderAction.CANCEL_SINGLE));

		boolean near = false;
		if (onIcon) {
			near = columnState.isNearSlice(x, position, viewport.getHeatmapRowHeight());
		}

		// Icon triggers cancel only near the slice; non-icon cancel triggers cancel anywhere in
		// slice 0.
		boolean cancel = (near && onIconButton) || (onEntryButton);

		if (cancel) {

			if (pendingOrders.size() > 0) {

				// An icon single cancel counts only near the slice, as the icon cancel above does.
				if (near ? ma.containsValue(OrderAction.CANCEL_SINGLE)
						: ma.entrySet().stream().anyMatch(kv -> kv.getValue() == OrderAction.CANCEL_SINGLE && !kv.getKey().isByIcon())) {
					// Keeps only the last order: three nearby orders become the third one alone
					// before the ids are taken.
					pendingOrders.subList(0, pendingOrders.size() - 1).clear();
				}

				int[] orderIds = pendingOrders.stream().mapToInt(Order::getOrderId).toArray();
				// Passes the remaining order ids with 0 to the provider for the linked symbol,
				// then drops them so a later release cannot reuse them.
				viewport.getProvider().setLevels(CrossTradeManager.getInstance().getLinkedSymbol(instrument), orderIds, 0);
				consumeEvents = true;
				pendingOrders.clear();
			}
		} else if (!near) {

			boolean buy = ma.containsValue(OrderAction.SEND_BUY_AUTO)
					   || ma.containsValue(OrderAction.SEND_BUY_LIMIT)
					   || ma.containsValue(OrderAction.SEND_BUY_STOP);

			boolean sell = ma.containsValue(OrderAction.SEND_SELL_AUTO)
						|| ma.containsValue(OrderAction.SEND_SELL_LIMIT)
						|| ma.containsValue(OrderAction.SEND_SELL_STOP);

			boolean autoAction = ma.containsValue(OrderAction.SEND_BUY_AUTO)
								 || ma.containsValue(OrderAction.SEND_SELL_AUTO);
			boolean stopAction = ma.containsValue(OrderAction.SEND_BUY_STOP)
								 || ma.containsValue(OrderAction.SEND_SELL_STOP);

			if (buy || sell) {
				// Buy maps to the left-button event and sell to the right, whichever button was
				// actually pressed.
				Utils.OrderClickEvent.MouseButton mouseButton = buy ? Utils.OrderClickEvent.MouseButton.LEFT : Utils.OrderClickEvent.MouseButton.RIGHT;

				if (autoAction) {
					// an auto order outside the current index limits becomes a stop order
					BookSampler col = ladderSupplier.get();
					int minIdx = col.bestPrices.firsts[col.currentIndex];
					int maxIdx = col.bestPrices.seconds[col.currentIndex];
					// idxOfs is the row under the point measured from referenceIndex, compared
					// with the best price indices at currentIndex; e.g. maxIdx 5 and idxOfs 7 turn
					// an auto buy into a stop order.
					int idxOfs = col.referenceIndex - viewport.getRowAt(p);

					if (buy) {
						if (idxOfs > maxIdx) {
							stopAction = true;
						}
					} else {
						if (idxOfs < minIdx) {
							stopAction = true;
						}
					}
				}

				viewport.sendOrderClick(pendingOrders, e, column, columns.get(columnIndex).getType(), p, mouseButton, stopAction);
				consumeEvents = true;
			} else {
				boolean onPrice = ma.containsValue(OrderAction.MODIFY_PRICE_ALL);
				boolean onPriceSingle = ma.containsValue(OrderAction.MODIFY_PRICE_SINGLE);
				boolean modifyPrice = onPrice || onPriceSingle;
				boolean onSize = ma.containsValue(OrderAction.MODIFY_SIZE_ALL);
				boolean onSizeSingle = ma.containsValue(OrderAction.MODIFY_SIZE_SINGLE);
				boolean modifySize = onSize || onSizeSingle;

				// Modifies need orders under the pointer, and the armed flags take effect only in
				// mouseReleased.
				if (!pendingOrders.isEmpty()) {
					if (modifyPrice || modifySize) {
						priceModifyAll = modifyPrice;
						priceModifySingle = onPriceSingle;
						sizeModifyAll = modifySize;
						sizeModifySingle = onSizeSingle;
						consumeEvents = true;
					}

				}
			}
		}

	}

	@Override
	public void mouseDragged(MouseEvent e) {
		// Consumption started by an acting press carries through the whole drag.
		if (consumeEvents) {
			e.consume();
		}

		if (columnState != null) {
			// During a drag the cursor follows the raw point, not snapped to an order row, and
			// cancel highlighting is off.
			columnState.setCursorPoint(e.getPoint());
			columnState.setCancelEnabled(false);
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {

		// a click is a release at the press point
		boolean click = e.getPoint().equals(pressPoint);

		// A price move needs the pointer to have moved since the press, while the size popup needs
		// a click. E.g. dragging with MODIFY_PRICE_SINGLE passes only the last nearby order to
		// moveOrders.
		if (!pendingOrders.isEmpty() && (priceModifyAll || sizeModifyAll)) {
			if (priceModifyAll && !click) {
				if (priceModifySingle) {
					pendingOrders.subList(0, pendingOrders.size() - 1).clear();
				}

				viewport.moveOrders(e, true, pendingOrders);
			}

			if (sizeModifyAll && click) {
				if (sizeModifySingle) {
					pendingOrders.subList(0, pendingOrders.size() - 1).clear();
				}
				viewport.showOrderSizePopup(e, pendingOrders);
			}
		}

		// Release triggers fire only on a click, through the same handleClick path as press
		// triggers.
		if (click) {
			int x = e.getX();
			TableColumnModel columnModel = columnModelSupplier.get();
			int columnIndex = columnModel.getColumnIndexAtX(x);

			if (columnIndex == -1) {
				return;
			}

			int position = columnState.findSliceIndex(x);

			if (position != 0) {
				return;
			}

			SettingsColumn column = (SettingsColumn) columnModel.getColumn(columnIndex);
			Point p = e.getPoint();

			DomSubcolumnSettings subcolumnSettings = columns.get(columnIndex).getSettings().getDomSettings().getDomSubcolumnSettings();

			Map<ClickTrigger, OrderAction> mouseCursorActions = subcolumnSettings.getActionsWithModifiers(e);
			boolean onIcon = mouseCursorActions.keySet().stream().anyMatch(t -> t.isByIcon());
			Map<ClickTrigger, OrderAction> ma = mouseCursorActions.entrySet().stream()
					.filter(kv -> kv.getKey().getMouseButton() == e.getButton()) // keep triggers of the released button
					.filter(kv -> kv.getKey().isOnRelease())
					.collect(Collectors.toMap(kv -> kv.getKey(), kv -> kv.getValue()));

			if (!ma.isEmpty()) {
				handleClick(ma, e, subcolumnSettings, x, p, column, position, onIcon, columnIndex);
			}
		}

		// Dropped after every release, so the next action relies on a fresh mouseMoved.
		pendingOrders.clear();


		if (consumeEvents) {
			e.consume();
			// Reset here, so consumption lasts only from the acting press through this release.
			consumeEvents = false;
		}

		// Replaying the release as a move rebuilds pendingOrders and the cursor for the current
		// position.
		mouseMoved(e);
	}

	@Override
	public void onActivated() {
		// The cursor is grabbed only with trading enabled, but deactivation always releases it.
		if (viewport.isTradingEnabled(false, true)) {
			viewport.setCursorGrabbed(true);
		}
	}

	@Override
	public void onDeactivated() {
		viewport.setCursorGrabbed(false);
		if (columnState != null) {
			columnState.setCancelEnabled(false);
		}
	}

	@Override
	public void onModifiersChanged(boolean alt, boolean shift, boolean ctrl) {
		if (lastMouseEvent != null) {
			// Rebuilds the last move with its alt, shift and ctrl bits replaced by the new key
			// state, then replays it so the cursor updates without the mouse moving. E.g. pressing
			// shift alone sets SHIFT_DOWN_MASK and clears any stale alt or ctrl bit.
			int mask = lastMouseEvent.getModifiersEx()
					& ~(InputEvent.ALT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK) // clear mod bits
					| ((alt) ? InputEvent.ALT_DOWN_MASK : 0) // set alt bit state
					| ((shift) ? InputEvent.SHIFT_DOWN_MASK : 0); // set shift bit state
			mask |= ((ctrl) ? InputEvent.CTRL_DOWN_MASK : 0); // set ctrl bit state

			MouseEvent newMe = new MouseEvent((Component) lastMouseEvent.getSource(), lastMouseEvent.getID(), lastMouseEvent.getWhen(), mask,
					lastMouseEvent.getX(), lastMouseEvent.getY(), lastMouseEvent.getXOnScreen(), lastMouseEvent.getYOnScreen(),
					lastMouseEvent.getClickCount(), lastMouseEvent.isPopupTrigger(), lastMouseEvent.getButton());
			this.mouseMoved(newMe);
		}

	}
}
