/*
 * Stand-in for the workflow server client library (com.informatica.powercenter.sdk.lm): the driver factory.
 * Not the real product. See JLMDriver10 for what the stand-in server does.
 */
package com.informatica.powercenter.sdk.lm;

public class DriverFactory {

	/**
	 * The driver class named by a short name (taken in this package) or a full class name; null when
	 * no such class exists or it is not a driver.
	 */
	public static IJLMDriver getDriver(String driverName) {
		if (driverName == null || driverName.trim().length() == 0) {
			return null;
		}
		String className = driverName.indexOf('.') < 0
				? DriverFactory.class.getPackage().getName() + "." + driverName.trim() : driverName.trim();
		try {
			Class<?> driverClass = Class.forName(className);
			if (!IJLMDriver.class.isAssignableFrom(driverClass)) {
				return null;
			}
			return (IJLMDriver) driverClass.newInstance();
		} catch (ClassNotFoundException e) {
			return null;
		} catch (InstantiationException e) {
			return null;
		} catch (IllegalAccessException e) {
			return null;
		}
	}
}
