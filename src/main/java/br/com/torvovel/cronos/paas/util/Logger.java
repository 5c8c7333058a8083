/*
 * Gives each class its own wrapper that records that class, while all output goes through one
 * shared java.util.logging logger set to Level.ALL at class load. Methods that take only a message
 * prefix it with the current time in yyyy-MM-dd HH:mm form and the class name. Methods that take a
 * Throwable pass the message and throwable through without that prefix.
 */
package br.com.torvovel.cronos.paas.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Level;

public class Logger {
	/**
	 * Every Logger instance writes through this single logger, so any level change made here
	 * applies to all classes.
	 */
	private static java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger("br.com.torvovel.cronos.paas.util.Logger");
	private Class<?> clazz;
	private DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	
	static {
		setupLogger();
	}

	public Logger(Class<?> clazz){
		this.clazz = clazz;
	}

	/**
	 * Level.ALL stops the logger itself from dropping FINE output from the debug methods.
	 */
	private static void setupLogger() {		
		try {
			LOGGER.setLevel( Level.ALL );
		} catch (Exception exception){
			
			LOGGER.log(Level.SEVERE, "Error occur Logger setup.", exception);
		}
		
		LOGGER.config("Logger configuration done.");
	}


	public static Logger getLogger(Class<?> clazz) {
		return new Logger(clazz);
	}

	public void warn(String message, Throwable t){
		LOGGER.log(Level.WARNING, message, t);
	}

	public void warn(String message){
		// The date is joined to the class name with no separator, then a colon and the message.
		LOGGER.warning( getParsedDate() + this.clazz.getName() + ":" + message);
	}

	public void error(String message){
		LOGGER.severe( getParsedDate() + this.clazz.getName() + ":" + message);
	}

	/**
	 * The throwable's own message becomes the log text and may be null.
	 */
	public void error(Throwable t){
		LOGGER.log(Level.SEVERE, t.getMessage(), t);
	}
	
	public void error(String message, Throwable t){
		LOGGER.log(Level.SEVERE, message, t);
	}

	public void debug(String message){
		LOGGER.fine( getParsedDate() + this.clazz.getName() + ":" + message);
	}

	public void debug(Throwable t){
		LOGGER.log(Level.FINE, t.getMessage(), t);
	}

	public void debug(String message, Throwable t){
		LOGGER.log(Level.FINE, message, t);
	}

	public void info(String message){
		LOGGER.info( getParsedDate() + this.clazz.getName() + ":" + message);
	}

	public void info(Throwable t){
		LOGGER.log(Level.INFO, t.getMessage(), t);
	}

	public void info(String message, Throwable t){
		LOGGER.log(Level.INFO, message, t);
	}
	
	private String getParsedDate() {
		return LocalDateTime.now().format(formatter);
	}
}
