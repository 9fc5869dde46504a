/**
 * Stands in for the phone's radio (the RIL behind CommandsInterface) and for the phone process
 * that makes the default phone on it. The radio answers voice registration-state requests with
 * the state the network last reported (the old RIL's strings: registration state, LAC, cell id
 * ...) and tells its network-state registrants each time that state changes. It serves no other
 * request.
 */
package com.android.internal.telephony;

import android.os.AsyncResult;
import android.os.Handler;
import android.os.Message;
import android.os.RegistrantList;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.robolectric.util.ReflectionHelpers;

import sun.misc.Unsafe;

public class StandInRadio implements InvocationHandler {
	public final CommandsInterface ci = (CommandsInterface) Proxy.newProxyInstance(
			CommandsInterface.class.getClassLoader(), new Class<?>[] {CommandsInterface.class}, this);
	final RegistrantList mNetworkStateRegistrants = new RegistrantList();
	String[] mVoiceRegistrationState;

	/**
	 * Makes a phone on a new stand-in radio the default phone, as PhoneFactory.makeDefaultPhone
	 * leaves it in the phone process: one phone with the radio as its mCi, defaults made. The
	 * phone is allocated without running its constructor, which would start the whole telephony
	 * stack; only its radio is used.
	 */
	public static StandInRadio makeDefaultPhone() throws ReflectiveOperationException {
		StandInRadio radio = new StandInRadio();
		Field f = Unsafe.class.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		Phone phone = (Phone) ((Unsafe) f.get(null)).allocateInstance(GsmCdmaPhone.class);
		phone.mCi = radio.ci;
		ReflectionHelpers.setStaticField(PhoneFactory.class, "sCommandsInterfaces", new CommandsInterface[] {radio.ci});
		ReflectionHelpers.setStaticField(PhoneFactory.class, "sPhones", new Phone[] {phone});
		ReflectionHelpers.setStaticField(PhoneFactory.class, "sPhone", phone);
		ReflectionHelpers.setStaticField(PhoneFactory.class, "sMadeDefaults", true);
		return radio;
	}

	/** The network reports a new registration state: the radio keeps it and tells its registrants. */
	public void setVoiceRegistrationState(String... state) {
		mVoiceRegistrationState = state;
		mNetworkStateRegistrants.notifyRegistrants();
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		switch (method.getName()) {
		case "registerForNetworkStateChanged":
			mNetworkStateRegistrants.addUnique((Handler) args[0], (Integer) args[1], args[2]);
			return null;
		case "unregisterForNetworkStateChanged":
			mNetworkStateRegistrants.remove((Handler) args[0]);
			return null;
		case "getVoiceRegistrationState":
			Message m = (Message) args[0];
			AsyncResult.forMessage(m, mVoiceRegistrationState == null ? null : mVoiceRegistrationState.clone(), null);
			// Answered at once from the kept state; the RIL asks the modem first.
			m.sendToTarget();
			return null;
		case "hashCode":
			return System.identityHashCode(proxy);
		case "equals":
			return proxy == args[0];
		case "toString":
			return "StandInRadio";
		default:
			// Any other request throws, where the RIL passes it to the modem.
			throw new UnsupportedOperationException(method.getName());
		}
	}
}
