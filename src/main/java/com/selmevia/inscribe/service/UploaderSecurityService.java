/*
 * Issues and checks upload tickets held in an in-memory LRU cache. generatePrivateKey decrypts a
 * request string with the shared secret, digests it into a private key, and caches the decrypted
 * username with the creation time and client IP. A ticket is the username encrypted with that key.
 * isTicketValid, getUsername and removeTicket try every cached key on a ticket and accept a match
 * only when username and IP agree and the entry is younger than expiredInDays. initialize creates
 * the cache and must run first, and cache access is guarded by the instance lock.
 */
package com.selmevia.inscribe.service;

import com.selmevia.inscribe.domain.UploaderSecurity;
import com.selmevia.insight.core.domain.cache.LRUCache;
import com.selmevia.insight.core.utils.PasswordEncryptUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class UploaderSecurityService {
	
	 protected String sharedSecretKey = "";
	 protected LRUCache privateKeyCache;
	 /**
	  * Read only inside initialize when the cache is built, so changing it afterwards does not
	  * resize the cache.
	  */
	 protected int maxPrivateKeyCache = 5000;
	 /**
	  * Once the cache holds this many entries, expired ones are purged before a new key is stored.
	  */
	 protected int expiredTicketThreshold = 2500;
	 protected boolean initialized = false;
	 /**
	  * Ticket lifetime in calendar days, counted from the entry's creation time.
	  */
	 protected int expiredInDays = 3;
	 /**
	  * Joins the decrypted text and the secret before digesting; isPrivateKeyValid must compose
	  * the string the same way.
	  */
	 protected static final String SEP = "]|#";
	 
	 private static final Logger logger = Logger.getLogger(UploaderSecurityService.class);
	
	 /**
	  * Repeated calls do nothing once the cache exists.
	  */
	 public synchronized void initialize() {
		 if (!initialized) {
			 privateKeyCache = new LRUCache(maxPrivateKeyCache);
			 initialized = true;
		 }
	 }

	 
	 public String generatePrivateKey(String requestString, String algorithm, HttpServletRequest request) {
		 String key = null;
		 try {
			 String decrypted = PasswordEncryptUtils.decrypt(requestString, sharedSecretKey, algorithm);
			 String previousKey = null;
			 while (true) {
				 key = PasswordEncryptUtils.digest(decrypted + SEP + sharedSecretKey);
				 // The same lock as the ticket methods, so no one walks the cache while it changes.
				 synchronized (this) {
					 // If the key is already cached, the digest is computed again. When the new
					 // attempt gives the same key as the previous one, the request gets null
					 // instead of looping.
					 if (privateKeyCache.contains(key)) {
						 if (key.equals(previousKey)) {
							 return null;
						 }
						 previousKey = key;
						 continue;
					 }
					 if (privateKeyCache.size() >= expiredTicketThreshold) {
						 removeExpiredTickets();
					 }
					 privateKeyCache.put(key, new UploaderSecurity(decrypted, System.currentTimeMillis(), request.getRemoteAddr()));
				 }
				 
				 // The size is logged after the lock is released.
				 logger.debug("privateKeyCache size():"  + privateKeyCache.size());
				 return key;
			 }
		 } catch (Exception e) {
			 
		 }
		 
		 return key;
	 }
	 
	 /**
	  * Static check that the private key matches the digest of the request string plus separator
	  * and given shared key; any exception gives false.
	  */
	 public static boolean isPrivateKeyValid(String privateKey, String originalRequestString, String sharedKey) {
		 boolean isValid = false;
		 try {
			 String strToCheck = originalRequestString + SEP + sharedKey;
			 if (PasswordEncryptUtils.matches(strToCheck, privateKey)) {
				 isValid = true;
			 }
		 } catch (Exception e) {
			 
		 }
		 return isValid;
	 }
	 
	 /**
	  * Produces the ticket format the lookup methods expect: the username encrypted with the
	  * private key. Returns null if encryption fails.
	  */
	 public static String generateTicket(String username, String privateKey, String algorithm) {
		 String ticket = null;
		 try {
			 ticket = PasswordEncryptUtils.encrypt(username, privateKey, algorithm);
		 } catch (Exception e) {
			
		 }
		 return ticket;
	 }
	 
	 public synchronized boolean isTicketValid(String ticket, String algorithm, String ipAddress) {
		 boolean isValid = false;
		 List<String> pks = (List<String>)privateKeyCache.getKeys();
		 // Each cached key is tried in turn. A decrypt failure under the wrong key is caught and
		 // the next key is tried, so the cost grows with the cache size.
		 for (String pk:pks) {
			 try {
				 String username = PasswordEncryptUtils.decrypt(ticket, pk, algorithm);
				 UploaderSecurity us = (UploaderSecurity)privateKeyCache.get(pk);
				 if(StringUtils.equals(username, us.getUsername()) && StringUtils.equals(ipAddress, us.getRequestersIPAddress())) {
					if (!isExpired(us.getCreatedTimeStamp())) {
						isValid = true;
						break;
					}
				 }
			 } catch (Exception e) {
				 e.getMessage();
			 }
		 }
		 return isValid;
	 }
	 
	 public synchronized String getUsername(String ticket, String algorithm, String ipAddress) {
		 List<String> pks = (List<String>)privateKeyCache.getKeys();
		 for (String pk:pks) {
			 try {
				 String username = PasswordEncryptUtils.decrypt(ticket, pk, algorithm);
				 UploaderSecurity us = (UploaderSecurity)privateKeyCache.get(pk);
				 if(StringUtils.equals(username, us.getUsername()) && StringUtils.equals(ipAddress, us.getRequestersIPAddress())) {
					if (!isExpired(us.getCreatedTimeStamp())) {
						
						return username;
					}
				}
			 } catch (Exception e) {
				
			 }
		 }
		 return null;
	 }
	 
	 public synchronized void removeTicket(String ticket, String algorithm, String ipAddress) {
		 List<String> pks = (List<String>)privateKeyCache.getKeys();
		 for (String pk:pks) {
			 try {
				 String username = PasswordEncryptUtils.decrypt(ticket, pk, algorithm);
				 UploaderSecurity us = (UploaderSecurity)privateKeyCache.get(pk);
				 if(StringUtils.equals(username, us.getUsername()) && StringUtils.equals(ipAddress, us.getRequestersIPAddress())) {
					if (!isExpired(us.getCreatedTimeStamp())) {
						// The loop stops right after the removal, so the key list is not walked
						// further once the cache has changed.
						privateKeyCache.remove(pk);
						break;
					}
				}
			 } catch (Exception e) {
				 e.getMessage();
			 }
		 }
	 }
	 
 
	
	 
	 /**
	  * The keys are copied first so entries can be removed while looping. It is called only inside
	  * generatePrivateKey's synchronized block.
	  */
	 private void removeExpiredTickets() {
		 List<String> pks = (List<String>)privateKeyCache.getKeys();
		 List<String> pkscopy = new ArrayList<String>();
		 for (String pk:pks) {
			 pkscopy.add(pk);
		 }
		 for (String pk:pkscopy) {
			 UploaderSecurity us = (UploaderSecurity)privateKeyCache.get(pk);
			 if (isExpired(us.getCreatedTimeStamp())) {
				 privateKeyCache.remove(pk);
			 }
		 }
	 }
	 
	 /**
	  * With a start of day 0 at noon and expiredInDays 3, the entry is live only while now is
	  * strictly after the start and before day 3 at noon. A start time equal to or later than now
	  * counts as expired.
	  */
	 private boolean isExpired(long startTimeMilli) {
		 long currentTimeMilli = System.currentTimeMillis();
		 Calendar c = Calendar.getInstance();
		 c.setTimeInMillis(startTimeMilli);
		 c.add(Calendar.DAY_OF_MONTH, expiredInDays);
		 long expiredTimeMilli = c.getTimeInMillis();
		 if (currentTimeMilli > startTimeMilli && currentTimeMilli < expiredTimeMilli) {
			 return false;
		 } else {
			 return true;
		 }
	 }

	/**
	 * Must be set before initialize to take effect.
	 */
	public void setMaxPrivateKeyCache(int maxPrivateKeyCache) {
		this.maxPrivateKeyCache = maxPrivateKeyCache;
	}

	
	public void setExpiredTicketThreshold(int expiredTicketThreshold) {
		this.expiredTicketThreshold = expiredTicketThreshold;
	}

	
	public void setExpiredInDays(int expiredInDays) {
		this.expiredInDays = expiredInDays;
	}

	
	public void setSharedSecretKey(String sharedSecretKey) {
		this.sharedSecretKey = sharedSecretKey;
	}
}
