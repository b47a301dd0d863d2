/*
 * Holds one coupon's usage state and works out its expiry and display text. Used flag, last-used
 * date, updated date and the message fields are serialized; manager, saved, expiration,
 * availability and current date are transient and are rebuilt from feed data.
 * YLCouponManager.buildCoupon fills a coupon in a set order: updated date, current date,
 * expiration, consumable, availability. Most setters then call update(), which makes the manager
 * rewrite the stored coupon list. Expiry checks compare against the stored current date rather
 * than the clock, so setCurrentDate and setExpiration must run before isEnd, isOutOfTerm or
 * getRemain.
 */
package li.yapp.sdk.model;

import android.content.Context;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import li.yapp.sdk.R;
import li.yapp.sdk.database.YLFavorite;
import li.yapp.sdk.rx.request.RequestCacheObservable;
import li.yapp.sdk.util.YLISO8601Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;

public class YLCoupon implements Serializable {

    /** Debug */
    @SuppressWarnings("unused")
    private static final String TAG = YLCoupon.class.getSimpleName();
    
    /** CouponManager */
    private transient YLCouponManager manager;
    
    /** Coupon id */
    private String id;

    /** Flag : Already used? */
    private boolean used;
    
    /** last used date */
    private long lastuseddate;
    
    /** last updated date */
    private long updateddate;

    /** Flag : Is already saved? */
    private transient boolean saved;

    /** Expiration */
    private transient YLISO8601Date expiration;
    
    /** Flag : availableToGetNew */
    private transient boolean availableToGetNew = false;
    
    /**
     * 現在の日付
     * Set from converting data.
     */
    private transient long currentdate;
    
    /** displayable expiration message */
    private String expiredMessage;

    /** The displayable Period */
    private DateTime displayablePeriod;
    
    /** Constructor */
    public YLCoupon(YLCouponManager manager, String id, boolean used, long lastuseddate, long updateddate,  boolean saved) {
        this.manager = manager;
        this.id = id;
        this.used = used;
        this.lastuseddate = lastuseddate;
        this.updateddate = updateddate;
        this.saved = saved;
    }
    
    public void setManager(YLCouponManager manager) {
        this.manager = manager;
    }
    
    public String getId() {
        return id;
    }
    
    public boolean isUsed() {
        return used;
    }
    
    /**
     * Persists at once through update(), subject to the isAvailable rule.
     */
    public void setUsed(boolean used) {
        this.used = used;
        this.update();
    }
    
    public boolean isFavorited(){
        return YLFavorite.getInstance(this.manager.context, id).has();
    }
    
    /**
     * Saves or deletes the favorite record for this id, then persists the coupon through update().
     */
    public void setFavorite(RequestCacheObservable requestObservable,boolean isFav){
    	 if (isFav){
    		 YLFavorite.getInstance(this.manager.context, id).save(requestObservable);
    	 }else{
    		 YLFavorite.getInstance(this.manager.context, id).delete(requestObservable);
    	 }
    	this.update();
    	
    }
    
    public long getLastUsedDate() {
        return this.lastuseddate;
    }
    
    public void setLastusedDate(Date date) {
        this.setLastusedDate(date.getTime());
    }
    
    public void setLastusedDate(long lastuseddate) {
        this.lastuseddate = lastuseddate;
        this.update();
    }
    
    public long getUpdatedDate() {
        return this.updateddate;
    }
    
    public void setUpdatedDate(Date date) {
        this.setUpdatedDate(date.getTime());
    }
    
    /**
     * Unlike the other setters this does not call update(), so the value reaches storage only when
     * a later setter persists the coupon.
     */
    public void setUpdatedDate(long updateddate) {
        this.updateddate = updateddate;
    }
    
    /**
     * A coupon counts as new until it is loaded from the stored list, where YLCouponList.read
     * calls setSaved, or until it is built with saved set to true.
     */
    public boolean isNew() {
       return !this.saved;
    }
    
    public void setSaved() {
        this.saved = true;
    }
    
    /**
     * A stored coupon is always available; a new one is available only if the feed allowed it to
     * be newly obtained.
     */
    public boolean isAvailable(){
    	return !isNew() || isAvailableToGetNew() ;
    }

    /**
     * Writes only available coupons, so a coupon that was never stored and that the feed does not
     * offer is never added to the file.
     */
    public void update() {
        if (isAvailable()) {
            this.manager.updatePreference(this);
        }
    }
    
    /**
     * Checks the displayable period against the wall clock first, then the expiration kind against
     * currentdate; expiration must already be set. The comparisons are inclusive: for a term
     * ending at 1000 with currentdate 1000, the coupon has ended. A term with no end, or an
     * expiration of no known kind, also counts as ended.
     */
    public boolean isEnd() {
        // Check on DateTime type
        if (this.displayablePeriod != null && this.displayablePeriod.isBefore(DateTimeUtils.currentTimeMillis())) {
            return true;
        }
        
        // Check on ISO8601 type
        if (this.expiration.isTerm()) {
            YLISO8601Date to = this.expiration.getTo();
            if (to != null) {
                return this.currentdate >= to.getDate().getTime();
            }
        } else if (this.expiration.isRemain()) {
            return this.getRemain() <= 0;
        } else if (this.expiration.getDate() != null) {
            Date date = this.expiration.getDate();
            if (date != null) {
                return this.currentdate >= date.getTime();
            }
        }
        return true;
    }

    /**
     * Out of term if the coupon has ended, or if a term has not started yet; a start equal to
     * currentdate also counts as not started.
     */
    public boolean isOutOfTerm() {
        if (this.isEnd()) {
            return true;
        }

        // Check on ISO8601 type
        if (this.expiration.isTerm()) {
            YLISO8601Date from = this.expiration.getFrom();
            if (from != null) {
                return from.getDate().getTime() >= this.currentdate;
            }
        }
        return false;
    }
    
    public void setAvailableToGetNew(boolean availableToGetNew) {
    	this.availableToGetNew = availableToGetNew;
    	this.update();
    }
    
    public boolean isAvailableToGetNew(){
    	return this.availableToGetNew;
    }

    /**
     * Counts the remaining period from the stored updated date. For example, remain 86,400,000,
     * updated 1,000 and current 3,601,000 give 86,400,000 − 3,600,000 = 82,800,000. The result is
     * clamped so it never goes below 0; non-remain kinds give 0.
     */
    public long getRemain() {
        if (!this.expiration.isRemain()) {
            return 0;
        }
        long remain = this.expiration.getRemain() - (this.currentdate - this.getUpdatedDate());
        return remain > 0 ? remain : 0;
    }
    
    public void setCurrentDate(Date date) {
        this.setCurrentDate(date.getTime());
    }

    public void setCurrentDate(long date) {
        this.currentdate = date;
    }
    
   
    
    public void setExpiredMessage(String message) {
        this.expiredMessage = message;
    }
    
    public String getExpiredMessage() {
        return this.expiredMessage;
    }
    
    /**
     * Stores expiration before anything else because isEnd and getRemain read it. When the coupon
     * has ended, or a term lacks a bound, the method returns early and any earlier message stays
     * in place. Dates are formatted with the Japanese locale.
     */
    public void setExpiration(Context context, YLISO8601Date expiration) {
        this.expiration = expiration;
        Locale locale = Locale.JAPAN;
        
        if (expiration.isTerm()) {
            YLISO8601Date from = expiration.getFrom();
            YLISO8601Date to = expiration.getTo();
            
            if (from == null || to == null || this.isEnd()) {
                return;
            }
            
            DateFormat format = new SimpleDateFormat("yyyy/MM/dd", locale);
            this.setExpiredMessage(context.getString(R.string.coupon_remain_term, format.format(from.getDate()), format.format(to.getDate())));
        
        } else if (expiration.isRemain()) {
            if (this.isEnd()) {
                return;
            }
            
            // Shows whole days only above exactly one day: 90,000,000 ms gives 1 day. 86,400,000
            // ms or less falls through to the hours form.
            if (this.getRemain() > 24L * 60L * 60L * 1000L) {
                long dates = this.getRemain() / (24L * 60L * 60L * 1000L);
                this.setExpiredMessage(context.getString(R.string.coupon_remain_days, (int) dates));
            } else {
                // Splits the remaining seconds, for example 3,723,000 ms gives 3723 s, which is 1
                // h 2 min 3 s.
                long times = this.getRemain() / 1000L;
                long hours = times / (60L * 60L);
                long minutes = (times % (60L * 60L)) / 60L;
                long seconds = (times % (60L * 60L)) % 60L;
                this.setExpiredMessage(context.getString(R.string.coupon_remain_hours, (int) hours, (int) minutes, (int) seconds));
            }
        } else if (expiration.getDate() != null) {
            // A fixed date is shown as a formatted timestamp, not through a string resource, and
            // is shown even after it has passed.
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", locale);
            this.setExpiredMessage(format.format(expiration.getDate()));
        }
    }
    
    public void setDisplayablePeriod(DateTime period) {
        this.displayablePeriod = period;
    }
    
    public DateTime getDisplayablePeriod() {
        return this.displayablePeriod;
    }

    /**
     * When bit 0 of consumable is clear, a used coupon becomes usable again once more than 12
     * hours have passed since its last use, measured with the wall clock. For example, last use at
     * t and now at t + 12 h + 1 ms resets it. The two setters each persist, and the current date
     * moves to now.
     */
    public void setConsumable(int consumable) {
        if (this.isUsed() && (consumable & 1) <= 0) {
            Date date = new Date();
            if (this.getLastUsedDate() + 12L * 60L * 60L * 1000L < date.getTime()) {
                this.setUsed(false);
                this.setLastusedDate(0L);
                this.setCurrentDate(date);
            }
        }
    }
}
