/*
 * Caches coupons by id in memory and backs them with one AES-sealed file of serialized coupons,
 * named from the activation code. getCoupon checks the cache, then the file, and otherwise creates
 * an unsaved coupon. buildCoupon merges feed data into that cached instance. Every persisting
 * setter on a coupon calls updatePreference, which reads the whole file, replaces that one entry
 * and rewrites every entry. clear empties only the cache, so the next lookup reloads from the
 * file.
 */
package li.yapp.sdk.model;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;
import javax.crypto.spec.SecretKeySpec;

import li.yapp.sdk.config.YLActivationCodeManager;
import li.yapp.sdk.model.gson.fragmented.YLCouponDetailJSON;
import li.yapp.sdk.model.gson.fragmented.YLCouponJSON;
import li.yapp.sdk.util.YLStringUtil;

public class YLCouponManager {

    /** Debug */
    @SuppressWarnings("unused")
    private static final String TAG = YLCouponManager.class.getSimpleName();
    
    /**
     * Package-private so that YLCoupon can reach it for favorites.
     */
    Context context;
    
    /** YLCoupon Cache */
    private Map<String, YLCoupon> couponList = new HashMap<String,YLCoupon>() ;

    /** Constructor */
    public YLCouponManager(Context context) {
        this.context = context;
    }
    
    /**
     * A cache miss reads and decrypts the whole file. An unknown id gets a fresh coupon with used
     * false, zero timestamps and saved false, so isNew() is true. That coupon is cached even
     * though it is not written.
     */
    public YLCoupon getCoupon(String id) {
        if (!this.couponList.containsKey(id)) {
            Map<String, YLCoupon> couponList = this.readCouponList();
            if (couponList.containsKey(id)) {
                this.couponList.put(id, couponList.get(id));
            } else {
                this.couponList.put(id, new YLCoupon(this, id, false, 0, 0, false));
            }
        }
        return this.couponList.get(id);
    }
    
    /**
     * Builds an id map from the stored list; a later duplicate id overwrites an earlier one. The
     * map is empty when the file is missing or unreadable.
     */
    private Map<String, YLCoupon> readCouponList() {
        YLCouponList couponArray = YLCouponList.read(this.context, this);
        Map<String, YLCoupon> couponList = new HashMap<String,YLCoupon>();
        for (YLCoupon object : couponArray) {
            couponList.put(object.getId(), object);
        }
        return couponList;
    }

    /**
     * Works as read-modify-write: entries for other ids are kept from the file, and the list order
     * follows the HashMap, not any earlier order.
     */
    public void updatePreference(YLCoupon object) {
        Map<String, YLCoupon> couponList = this.readCouponList();
        couponList.put(object.getId(), object);
        YLCouponList couponArray = new YLCouponList();
        couponArray.addAll(couponList.values());
        couponArray.write(this.context);
    }
    
    public void clear(){
    	this.couponList= new  HashMap<String,YLCoupon>() ;
    }
    
    /**
     * Sets the updated date only for new coupons, because the remain countdown starts from it and
     * must not restart on every fetch. The current date is set before setExpiration because its
     * expiry checks and message use it. setAvailableToGetNew comes last, and its update() persists
     * the result.
     */
    public YLCoupon buildCoupon(Context context, YLCouponDetailJSON.Feed data, Date now) {
        String id = data.id;
        Date updated = data.updated;
        YLCoupon coupon = this.getCoupon(id);
        if (coupon.isNew()) {
            if (updated != null) {
                coupon.setUpdatedDate(updated);
            } else {
                coupon.setUpdatedDate(now);
            }
        }
        if (updated != null) {
            coupon.setCurrentDate(updated);
        } else {
            coupon.setCurrentDate(now);
        }
        YLCouponJSON.ParsedCategory category = data.getParsedCategory(context);
        coupon.setExpiration(context, category.expiration);
        coupon.setConsumable(category.consumable);
        coupon.setAvailableToGetNew(category.available); // if false, this coupon can't get new.
        return coupon;
    }
    
    /**
     * Skips fields the entry leaves out: a null expiration and a consumable of -1. The used flag
     * is applied only when true, so this path can mark a coupon used but never clears it.
     */
    public YLCoupon buildCoupon(Context context, YLCouponJSON.Entry data, Date now) {
        String id = data.id;
        Date updated = data.updated;
        YLCoupon coupon = this.getCoupon(id);
        if (coupon.isNew()) {
            if (updated != null) {
                coupon.setUpdatedDate(updated);
            } else {
                coupon.setUpdatedDate(now);
            }
        }
        if (updated != null) {
            coupon.setCurrentDate(updated);
        } else {
            coupon.setCurrentDate(now);
        }
        YLCouponJSON.ParsedCategory category = data.getParsedCategory(context);
        if (category.expiration != null) {
            coupon.setExpiration(context, category.expiration);
        }
        if (category.consumable != -1) {
            coupon.setConsumable(category.consumable);
        }
        if (category.used) {
            coupon.setUsed(category.used);
            if (category.lastuseddate != null) {
                coupon.setLastusedDate(category.lastuseddate);
            }
        }
        coupon.setAvailableToGetNew(category.available); // if false, this coupon can't get new.
        return coupon;
    }
    

    /**
     * Serialized as a whole list inside a SealedObject. Coupon fields marked transient are not
     * stored, and read restores manager and saved.
     */
    public static final class YLCouponList extends ArrayList<YLCoupon> {
        static  String seed="PLACEHOLDER_SEED";
        
        private static byte[] secretKey = "PLACEHOLDER_KEY_".getBytes();

        private static final String AES = "AES";

        /**
         * File name is the first five hex characters of the MD5 of activation code plus seed.
         * BigInteger.toString(16) drops leading zeros, which matters only if the digest begins
         * with zero bits. If hashing throws, the activation code itself is used instead.
         */
        private static String getCouponListDateName(Context context){

        	String activationCode = YLActivationCodeManager.getInstance(context).getActivationCode();

            String md5key;
            try {
                //インスタンス生成
                MessageDigest md = MessageDigest.getInstance("MD5");
                //ダイジェスト作成
                byte[] 	digest = md.digest((activationCode+seed).getBytes("UTF-8"));
                BigInteger bi = new BigInteger(1,digest );
                md5key = bi.toString(16);

            }catch (Exception e){
                md5key =activationCode;
            }
            // The first five characters name the coupon list file
           return md5key.substring(0, 5);
        }

        /**
         * Any failure is only printed and the method returns normally, so the caller cannot tell
         * whether the list was written.
         */
        public final void write(Context context) {
            File file = YLStringUtil.getAvailableExternalPath(context, getCouponListDateName(context));

            FileOutputStream fos = null;
            try {
            	fos = new FileOutputStream(file);
                ObjectOutputStream oos = new ObjectOutputStream(fos);

        		SecretKeySpec skeySpec = new SecretKeySpec(YLCouponList.secretKey, YLCouponList.AES);

        		// Uses the provider's default transformation for "AES", and read must use the same
        		// one to decrypt.
        		Cipher cipher = Cipher.getInstance(YLCouponList.AES);

        		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

        		// The list is serialized and encrypted here, when the SealedObject is constructed,
        		// not at writeObject.
        		SealedObject sealObj = new SealedObject(this, cipher);



                oos.writeObject(sealObj);

                oos.close();
            } catch (IOException e) {
                e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
        }
        

        /**
         * Returns an empty list when the file is absent or any caught error occurs; otherwise it
         * decrypts with the same key and transformation as write.
         */
        public static YLCouponList read(Context context, YLCouponManager manager) {
            File file = YLStringUtil.getAvailableExternalPath(context, getCouponListDateName(context));

            YLCouponList couponArray = new YLCouponList();
            if (file.exists()) {


                FileInputStream fis = null;
                try {
                	fis = new FileInputStream(file);
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    SealedObject sealObj = (SealedObject)ois.readObject();

                    SecretKeySpec skeySpec = new SecretKeySpec(secretKey, AES);

                    Cipher cipher = Cipher.getInstance(YLCouponList.AES);

                    cipher.init(Cipher.DECRYPT_MODE, skeySpec);

                    couponArray = (YLCouponList) sealObj.getObject(cipher);

                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchPaddingException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                } catch (BadPaddingException e) {
                    e.printStackTrace();
                } catch (IllegalBlockSizeException e) {
                    e.printStackTrace();
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Deserialized coupons have no manager and a false saved flag, so both are restored
            // here; that makes every stored coupon non-new.
            for (YLCoupon coupon : couponArray) {
                coupon.setManager(manager);
                coupon.setSaved();
            }
            return couponArray;
        }

    }

}
