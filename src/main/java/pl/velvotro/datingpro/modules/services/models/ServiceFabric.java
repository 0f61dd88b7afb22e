/*
 * Builds Service and Template objects from nested maps decoded from server replies. loadServices
 * calls loadService for each element, and loadService ends by calling loadTemplate with both the
 * template map and the whole service map, because admin parameter values live in the service's
 * "data_admin". Required fields throw and abort the call, while dates and parameter lists are
 * optional and their failures are swallowed.
 */
package pl.velvotro.datingpro.modules.services.models;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;

public class ServiceFabric{
	/**
	 * Shared by every call for "date_add"; text in any other pattern leaves the date unset.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static Service[] loadServices(ArrayList<Object> data) throws Exception{
		Service[] result;
		// Null or empty input gives an empty array instead of an exception.
		if(data==null || data.isEmpty()){
			result = new Service[]{};
		}else{
			ArrayList<Service> serviceArrayList = new ArrayList<Service>();
			for(Object item: data){
				// A non-map element throws ClassCastException; any failing element aborts the
				// whole call, and partial results are discarded.
				serviceArrayList.add(loadService((Map<String, Object>)item));
			}
			result = serviceArrayList.toArray(new Service[]{});
		}
		return result;
	}

	public static Service loadService(Map<String, Object> data) throws Exception{
		Service result;
		if(data==null || data.isEmpty()){
			throw new Exception("Invalid service data");
		}else{
			result = new Service();
			// String.valueOf(null) yields "null", so a missing id, price or status makes parsing
			// throw; a status of "1" enables the service and "0" disables it.
			result.setId(Integer.parseInt(String.valueOf(data.get("id"))));
			result.setGid(String.valueOf(data.get("gid")));
			result.setName(String.valueOf(data.get("name")));
			result.setDescription(String.valueOf(data.get("description")));
			result.setPrice(Double.parseDouble(String.valueOf(data.get("price"))));
			result.setEnabled(Integer.parseInt(String.valueOf(data.get("status")))==1);
			result.setAlert(String.valueOf(data.get("alert")));
			// Counts as purchased only when the text is exactly "1".
			result.setPurchased(String.valueOf(data.get("is_purchased")).equals("1"));
			// Only the text "tariff" sets TARIFF; any other type keeps the Service default.
			if("tariff".equals(String.valueOf(data.get("type")))) result.setType(Service.Type.TARIFF);
			try{
				result.setDateCreated(dateFormat.parse(String.valueOf(data.get("date_add"))));
			}catch(Exception e){}
			// A missing "template" key passes null, and the first data.get in loadTemplate then
			// throws NullPointerException, which propagates.
			result.setTemplate(loadTemplate((Map<String, Object>)data.get("template"), data));
		}
		return result;
	}

	public static Template loadTemplate(Map<String, Object> data, Map<String, Object> service){
		Template result = new Template();
		result.setId(Integer.parseInt(String.valueOf(data.get("id"))));
		result.setGid(String.valueOf(data.get("gid")));
		result.setName(String.valueOf(data.get("name")));
		// alert_activate is required and must parse as an int; 1 means true.
		result.setActivateAlert(Integer.parseInt(String.valueOf(data.get("alert_activate")))==1);
		ArrayList<TemplateParameter> adminDataArray = new ArrayList<TemplateParameter>();
		try{
			// Each admin parameter takes its gid and name from data_admin_array and its value from
			// the service's data_admin under that gid; for example, gid "period" gets
			// data_admin.get("period").
			Map<String, Object> adminData = (Map<String, Object>)data.get("data_admin_array");
			Map<String, Object> adminServiceData = (Map<String, Object>)service.get("data_admin");
			for(Map.Entry<String, Object> adminDataItem:adminData.entrySet()){
				Map<String, Object> adminDataItemData = (Map<String, Object>)adminDataItem.getValue();
				TemplateParameter adminDataItemObject = new TemplateParameter();
				adminDataItemObject.setGid(String.valueOf(adminDataItemData.get("gid")));
				adminDataItemObject.setName(String.valueOf(adminDataItemData.get("name")));
				adminDataItemObject.setValue(adminServiceData.get(String.valueOf(adminDataItemData.get("gid"))));
				if("int".equals(String.valueOf(adminDataItemData.get("type")))) adminDataItemObject.setType(TemplateParameter.Type.Integer);
				adminDataArray.add(adminDataItemObject);
			}
		}catch(Exception e){}
		result.setAdminData(adminDataArray.toArray(new TemplateParameter[]{}));
		ArrayList<TemplateParameter> userDataArray = new ArrayList<TemplateParameter>();
		try{
			// User and membership parameters follow the same steps but never receive a value.
			Map<String, Object> userData = (Map<String, Object>)data.get("data_user_array");
			for(Map.Entry<String, Object> userDataItem:userData.entrySet()){
				Map<String, Object> userDataItemData = (Map<String, Object>)userDataItem.getValue();
				TemplateParameter userDataItemObject = new TemplateParameter();
				userDataItemObject.setGid(String.valueOf(userDataItemData.get("gid")));
				userDataItemObject.setName(String.valueOf(userDataItemData.get("name")));
				if("int".equals(String.valueOf(userDataItemData.get("type")))) userDataItemObject.setType(TemplateParameter.Type.Integer);
				userDataArray.add(userDataItemObject);
			}
		}catch(Exception e){}
		result.setUserData(userDataArray.toArray(new TemplateParameter[]{}));
		ArrayList<TemplateParameter> membershipDataArray = new ArrayList<TemplateParameter>();
		try{
			Map<String, Object> membershipData = (Map<String, Object>)data.get("data_membership_array");
			for(Map.Entry<String, Object> membershipDataItem:membershipData.entrySet()){
				Map<String, Object> membershipDataItemData = (Map<String, Object>)membershipDataItem.getValue();
				TemplateParameter membershipDataItemObject = new TemplateParameter();
				membershipDataItemObject.setGid(String.valueOf(membershipDataItemData.get("gid")));
				membershipDataItemObject.setName(String.valueOf(membershipDataItemData.get("name")));
				if("int".equals(String.valueOf(membershipDataItemData.get("type")))) membershipDataItemObject.setType(TemplateParameter.Type.Integer);
				membershipDataArray.add(membershipDataItemObject);
			}
		}catch(Exception e){}
		result.setMembershipData(membershipDataArray.toArray(new TemplateParameter[]{}));
		return result;
	}
}
