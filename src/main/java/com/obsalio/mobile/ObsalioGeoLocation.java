package com.obsalio.mobile;

/**
 * Object for storing a geographic location.
 */
public class ObsalioGeoLocation
{
	/**
	 * Stores the latitude value for this location
	 */
	private double	latitude	= 0.0;

	/**
	 * Stores the longitude value for this location
	 */
	private double	longitude	= 0.0;

	/**
	 * Constructs a geographic location instance with zero latitude and longitude.
	 */
	public ObsalioGeoLocation()
	{
	}

	/**
	 * Constructs a geographic location instance with given latitude and longitude values. Latitude must be in range of (-90.0, 90.0) and longitude must be in range of (-180.0, 180.0)
	 *
	 * @param pLatitude
	 *            Latitude value
	 * @param pLongitude
	 *            Longitude value
	 * @throws com.obsalio.mobile.ObsalioException
	 */
	public ObsalioGeoLocation(double pLatitude, double pLongitude) throws ObsalioException
	{
		// Both setters validate, so an out-of-range value throws and no instance is returned.
		setLatitude(pLatitude);
		setLongitude(pLongitude);
	}

	/**
	 * Returns latitude value
	 *
	 * @return Latitude value
	 */
	public double getLatitude()
	{
		return latitude;
	}

	/**
	 * Sets latitude for this location. Latitude must be in range of (-90.0, 90.0)
	 *
	 * @param pLatitude
	 *            Latitude value
	 * @throws com.obsalio.mobile.ObsalioException
	 */
	public void setLatitude(double pLatitude) throws ObsalioException
	{
		// Both bounds are inclusive despite the message, so 90.0 and -90.0 are accepted and
		// 90.0001 throws. NaN fails both comparisons and throws.
		if (pLatitude <= 90.0 && pLatitude >= -90.0)
			latitude = pLatitude;
		else
			throw new ObsalioException(ObsalioException.ErrorCode.EC_INVALID_LATITUDE, "Latitude must be within the range of (-90.0, 90.0)");
	}

	/**
	 * Returns longitude value
	 *
	 * @return Longitude value
	 */
	public double getLongitude()
	{
		return longitude;
	}

	/**
	 * Sets longitude for this location. Longitude must be in range of (-180.0, 180.0)
	 *
	 * @param pLongitude
	 *            Longitude value
	 * @throws com.obsalio.mobile.ObsalioException
	 */
	public void setLongitude(double pLongitude) throws ObsalioException
	{
		// Inclusive bounds, so 180.0 is accepted and 180.5 throws. NaN also throws.
		if (pLongitude <= 180.0 && pLongitude >= -180.0)
			longitude = pLongitude;
		else
			throw new ObsalioException(ObsalioException.ErrorCode.EC_INVALID_LONGITUDE, "Longitude must be within the range (-180.0, 180.0)");
	}
}
