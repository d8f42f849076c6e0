/*
 * Checks the uploader key and ticket flow. The client encrypts a user name with the shared key,
 * and the service turns that into a private key tied to the requesting address. Tickets built from
 * that private key are valid only from the same address until they are removed from there. The
 * second test covers expiry by days and the cache purge threshold, both read straight from the
 * service's private key cache.
 */
package com.selmevia.inscribe.service;

import static org.junit.Assert.*;

import com.selmevia.insight.core.utils.PasswordEncryptUtils;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class UploaderSecurityServiceTest {

	private static final String ALGORITHM = "PBEWithMD5AndDES";

	/**
	 * A dynamic proxy in which every call returns the given address string, which is enough for a
	 * request whose client address is read.
	 */
	private static HttpServletRequest requestFrom(String address) {
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> address);
	}

	private static UploaderSecurityService service() {
		UploaderSecurityService service = new UploaderSecurityService();
		service.setSharedSecretKey("shared secret");
		// initialize is called only after the shared key is set, and every test builds its service
		// through this order.
		service.initialize();
		return service;
	}

	/**
	 * Encrypts the user name with the shared key and turns it into a private key for a request
	 * from 127.0.0.1.
	 */
	private static String keyFor(UploaderSecurityService service, String username) {
		String request = PasswordEncryptUtils.encrypt(username, "shared secret", ALGORITHM);
		return service.generatePrivateKey(request, ALGORITHM, requestFrom("127.0.0.1"));
	}

	@Test
	public void aTicketHoldsFromTheSameAddressUntilRemoved() throws Exception {
		UploaderSecurityService service = service();
		String key = keyFor(service, "alice");
		// The private key checks out only for the same user name and the same shared key.
		assertTrue(UploaderSecurityService.isPrivateKeyValid(key, "alice", "shared secret"));
		assertFalse(UploaderSecurityService.isPrivateKeyValid(key, "bob", "shared secret"));
		assertFalse(UploaderSecurityService.isPrivateKeyValid(key, "alice", "other secret"));

		String ticket = UploaderSecurityService.generateTicket("alice", key, ALGORITHM);
		Thread.sleep(5);
		assertTrue(service.isTicketValid(ticket, ALGORITHM, "127.0.0.1"));
		assertEquals("alice", service.getUsername(ticket, ALGORITHM, "127.0.0.1"));
		// The same ticket presented from another address is rejected, and no user name is returned
		// for it.
		assertFalse(service.isTicketValid(ticket, ALGORITHM, "127.0.0.2"));
		assertNull(service.getUsername(ticket, ALGORITHM, "127.0.0.2"));
		// A ticket built from a wrong key is rejected even from the right address.
		String forged = UploaderSecurityService.generateTicket("alice", "not the key", ALGORITHM);
		assertFalse(service.isTicketValid(forged, ALGORITHM, "127.0.0.1"));

		// Removal from the wrong address leaves the ticket valid; only removal from its own
		// address invalidates it.
		service.removeTicket(ticket, ALGORITHM, "127.0.0.2");
		assertTrue(service.isTicketValid(ticket, ALGORITHM, "127.0.0.1"));
		service.removeTicket(ticket, ALGORITHM, "127.0.0.1");
		assertFalse(service.isTicketValid(ticket, ALGORITHM, "127.0.0.1"));
	}

	@Test
	public void expiredKeysArePurgedPastTheThreshold() throws Exception {
		UploaderSecurityService service = service();
		// With expiry set to 0 days the key is still cached, but its ticket is already invalid.
		service.setExpiredInDays(0);
		String ticket = UploaderSecurityService.generateTicket("carol", keyFor(service, "carol"), ALGORITHM);
		assertEquals(1, service.privateKeyCache.size());
		assertFalse(service.isTicketValid(ticket, ALGORITHM, "127.0.0.1"));

		// With a threshold of 1, creating the next key purges the expired one, leaving only the
		// new key in the cache.
		service.setExpiredTicketThreshold(1);
		String dave = keyFor(service, "dave");
		assertEquals(1, service.privateKeyCache.size());
		assertTrue(service.privateKeyCache.contains(dave));

		UploaderSecurityService fresh = service();
		fresh.setExpiredTicketThreshold(2);
		// None of these five keys has expired, so all of them stay cached although their number
		// exceeds the threshold of 2.
		for (String user : new String[] { "u1", "u2", "u3", "u4", "u5" }) {
			assertTrue(user, fresh.privateKeyCache.contains(keyFor(fresh, user)));
		}
	}
}
