package com.zw.zcf.util.counter;

/**
 * Where persisted counters write their counts.
 */
public interface ICounterPersistDao {

	/**
	 * value is a count change and may be negative.
	 */
	public void hinc(String key, String field, Long value) throws Exception;

	public void inc(String key, Long value) throws Exception;
}
