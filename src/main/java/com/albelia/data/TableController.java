/*
 * Holds the payment state for one table's bill in a lazily created shared instance: order details,
 * payment mode, selected items, split count, running subtotal and tip. Callers set the order
 * details and mode before initValues adds tax to the subtotal and can set a percentage tip. Tax at
 * the final payment is adjusted so that the subtotal plus tax matches the order balance, and
 * closeOrder drops the instance so the next getInstance starts fresh.
 */
package com.albelia.data;

import com.albelia.utils.MathUtil;

import java.util.ArrayList;

public class TableController {

	public enum PaymentMode {
		PAY_BY_ITEMS,
		PAY_ALL,
		PAY_SPLIT_EVENLY,
		PAY_MANUALLY
	};

	private float mCurrentTip;
	private float mCurrentSubTotal;
	private float mSubTotalByItems;
	private float mTipPercentage;
	private boolean mIsAutoTipByPercents;
	private OrderDetails mOrderDetails;
	private ArrayList<OrderItem> mSelectedItems;
	private PaymentMode mPaymentMode;
	private int mSplitBy;
	private static TableController mTableController = null;

	public static TableController getInstance() {
		if (mTableController == null) {
			mTableController = new TableController();
		}
		return mTableController;
	}

	public void setOrderDetails(OrderDetails orderDetails) {
		mOrderDetails = orderDetails;
	}

	public OrderDetails getOrderDetails() {
		return mOrderDetails;
	}

	public void setSelectedItems(ArrayList<OrderItem> items, float subTotalByItems){
		mSelectedItems = items;
		mSubTotalByItems = subTotalByItems;
	}

	public ArrayList<OrderItem> getSelectedItems() {
		return mSelectedItems;
	}

	public boolean isAllSelected() {
		// A null selection counts as all items; otherwise only the counts are compared, not which
		// items are selected.
		return mSelectedItems == null
				|| mSelectedItems.size() == mOrderDetails.getItems().size();
	}

	public void setPaymentMode(PaymentMode mode) {
		mPaymentMode = mode;
	}

	public PaymentMode getPaymentMode() {
		return mPaymentMode;
	}

	public float getCurrTip() {
		return mCurrentTip;
	}

	public void setCurrentTip(float tip){
		// A manual tip turns off percentage mode, so later setCurrentTipByPercentage calls leave
		// it alone.
		mIsAutoTipByPercents = false;
		this.mCurrentTip = tip;
	}

	public float getCurrentSubTotal(){
		return mCurrentSubTotal;
	}

	public void setCurrentSubTotal(float total){
		this.mCurrentSubTotal = total;
	}
	
	public float getSubTotalWithoutTax(){
		return mCurrentSubTotal - getTaxValue();
	}

	public void setSplitBy(int numOfPayments) {
		mSplitBy = numOfPayments;
	}

	public float getTaxValue() {
		// Needs mOrderDetails and mPaymentMode set, since a null mode throws in the switch. The
		// default is the order's tax percent of its full subtotal; split mode divides the stated
		// tax by mSplitBy, and by-items mode applies the percent to the selected subtotal, so 8
		// percent of 50.00 gives 4.00.
		float taxValue = (mOrderDetails.getPercent() / 100) * mOrderDetails.getSubTotal();
		switch (mPaymentMode) {
			case PAY_SPLIT_EVENLY:
				taxValue = mOrderDetails.getTax()/ mSplitBy;
				break;
			case PAY_BY_ITEMS:
				taxValue = (mOrderDetails.getPercent() / 100) * mSubTotalByItems;
				break;
			default:
				break;
		}
		taxValue = MathUtil.round(fixTaxAtFinalPayment(taxValue), 2);
		
		return taxValue;
	}

	/** Adding tax value support variance of $0.01 ( rounding errors ) ******/
	private float fixTaxAtFinalPayment(float taxValue) {
		// Only for a payment of the whole subtotal. Tax that overshoots the balance is cut to
		// balance minus subtotal, and tax up to 0.016 short is raised to fill it: subtotal 10.00,
		// tax 0.82, balance 10.83 gives 0.83.
		if (mOrderDetails.getSubTotal() == mCurrentSubTotal) {
			float newBalance = mCurrentSubTotal + taxValue;
			if(newBalance > mOrderDetails.getTotalBalance()){
				return  (mOrderDetails.getTotalBalance()-mCurrentSubTotal);
			} else if(newBalance - mOrderDetails.getTotalBalance() >= -0.016){
					return(mOrderDetails.getTotalBalance() - mOrderDetails.getSubTotal());
			}
		}
		return taxValue;
	}

	public float calcTotal(){
		float subTotal = MathUtil.round(mOrderDetails.getSubTotal(),2);
		// Round the tax separately to two decimals
		float tax = MathUtil.round(getTaxValue(),2);
		// Tax was computed against the old mCurrentSubTotal, which this line then replaces with
		// the subtotal plus tax.
		mCurrentSubTotal = subTotal
				+ tax;
		return mCurrentSubTotal;
	}

	public void setTipByBoxes(float percentageTip) {
		mIsAutoTipByPercents = true;
		mTipPercentage = percentageTip;
		// Multiplies the current subtotal by the value directly, so call this after initValues and
		// pass a fraction such as 0.15.
		mCurrentTip = MathUtil.fixRoundingNumbers(mCurrentSubTotal * mTipPercentage);
	}

	public void initValues(boolean shouldCalcTipPercentage) {
		// Split and by-items modes add tax to a subtotal the caller has already seeded, and each
		// call adds it again; pay-all and manual replace the subtotal with calcTotal.
		switch (mPaymentMode) {
		case PAY_SPLIT_EVENLY:
			initCurrentSubtotalSplitEvenlyMode();
			break;
		case PAY_BY_ITEMS:
			initCurrentSubtotalSelectItemsMode();
			break;
		case PAY_ALL:
		case PAY_MANUALLY:
			initCurrentSubtotalPayAllMode();
			break;
		}
		
		if (shouldCalcTipPercentage) {
			initTipPercents();
		}
	}

	public float getTotalWithTip(){
		return  this.mCurrentSubTotal + this.mCurrentTip;
	}
	public void closeOrder(){
		// Clears only the static reference, so code still holding the old instance keeps its
		// state.
		mTableController = null;
	}
	
	public void setCurrentTipByPercentage(){
		if(mIsAutoTipByPercents) {
			this.mCurrentTip = MathUtil.fixRoundingNumbers(mTipPercentage * mCurrentSubTotal);
		}
	}
	
	private void initTipPercents() {
		mIsAutoTipByPercents = true;
		mTipPercentage = mOrderDetails.getPercentageTip();
		mCurrentTip = MathUtil.fixRoundingNumbers(mTipPercentage * mCurrentSubTotal);
	}

	private void initCurrentSubtotalPayAllMode() {
		mCurrentSubTotal = calcTotal();
	}
	
	private void initCurrentSubtotalSplitEvenlyMode() {
		mCurrentSubTotal += getTaxValue();
	}
	
	private void initCurrentSubtotalSelectItemsMode() {
		mCurrentSubTotal += getTaxValue();
	}
}
