package com.obsalio.mobile;

// SKELETON: to be written (issue 5)
class ObsalioPopupService {
	static ObsalioPopupService getInstance() throws ObsalioException { return new ObsalioPopupService(); }
	void addEventRelatedPopupsToMapIfAny(String eventKey) throws ObsalioException {}
	static void unregister() {}
}
