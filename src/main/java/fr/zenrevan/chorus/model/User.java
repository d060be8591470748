package fr.zenrevan.chorus.model;

import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.annotations.SerializedName;

import fr.zenrevan.chorus.net.ConnectionManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.melterel.goloyalcore.models.CustomerInfo;

import timber.log.Timber;

public class User {

	@SerializedName("userID")
	private String mUserID;

	@SerializedName("fbCreationToken")
	private String mFBCreationToken;

	@SerializedName("goloyalV2User")
	private GoloyalV2Account goloyalV2;
	
	// 1 = mail/password, 2 = facebook
	@SerializedName("typ")
	private int mType = 0;

	@SerializedName("gender")
	private Gender mGender = Gender.UNKNOWN;

	@SerializedName("prenom")
	private String mFirstName;

	@SerializedName("nom")
	private String mLastName;

	@SerializedName("email")
	private String mMail;

	@SerializedName("adresse")
	private String mAddress;

	@SerializedName("code_postal")
	private String mPostCode;

	@SerializedName("ville")
	private String mTown;

	@SerializedName("mobile")
	private String mMobile;

	@SerializedName("password")
	private String mPassword;

	@SerializedName("receiveSms")
	private boolean mReceiveSms = false;

	@SerializedName("receiveNewsletter")
	private boolean mReceiveNewsletter = false;

	@SerializedName("token")
	private String mToken;

	@SerializedName("tokenDate")
	private long mTokenDate;

	@SerializedName("status")
	private UserStatus mStatus = UserStatus.UNKNOWN;

	@SerializedName("stepinStatus")
	private int mStepinStatus = 0;

	@SerializedName("stepinStatusMessage")
	private String mStepinStatusMessage = null;
	
	@SerializedName("stepinData")
	private StepinData mStepinData = null;

	private UserPreferences userPreferences;

	private boolean empty = false;
	private boolean mReadyForAutoLogin = false;

	public GoloyalV2Account getGoloyalV2() {
		return goloyalV2;
	}

	/**
	 * Placeholder user flagged as empty; fillUp() is the only call shown that clears the flag.
	 */
	public static User empty() {
		User u = new User();
		u.setEmpty(true);
		return u;
	}

	/**
	 * Sorting weight of a deal for a gender. Deal 1 gives 2 for MALE, deal 2 gives 2 for FEMALE,
	 * and both give 0 otherwise. Deal 3 gives 1 for MALE or FEMALE and 0 for UNKNOWN or null. Any
	 * other deal code gives 0.
	 */
	public static int calculateGenderWeightForSorting(int deal, Gender gender) {
		int score = 0;

		switch (deal) {
			case 1:
				if (gender != Gender.MALE)
					return score;
				break;
			case 2:
				if (gender != Gender.FEMALE)
					return score;
				break;
			case 3:
				if ((gender == Gender.MALE) || (gender == Gender.FEMALE)) {
					score = 1;
				}
				return score;
			default:
				return score;
		}



		// Reached only from cases 1 and 2 when the gender matched.
		return 2;
	}

	/**
	 * True as soon as one applied tag equals one favorite tag. Null or empty inputs give false.
	 * Every applied tag must be a JSON number, or getAsInt throws. favoriteTags must hold no null,
	 * because the comparison unboxes each element.
	 */
	public static boolean containFavoriteTagsForSorting(JsonArray appliedTags, ArrayList<Integer> favoriteTags) {
		if ((appliedTags == null) || (favoriteTags == null))
			return false;
		if ((appliedTags.size() == 0) || (favoriteTags.size() == 0))
			return false;

		boolean isContain = false;
		for (int i = 0; i < appliedTags.size(); i++) {
			int dealTags = appliedTags.get(i).getAsInt();

			for (Integer favoriteTag : favoriteTags) {
				if (dealTags == favoriteTag) {
					isContain = true;
					break;
				}
			}
			// The inner break leaves only the favorite loop, so this stops the outer loop too.
			if (isContain)
				break;
		}
		return isContain;
	}

	/**
	 * Created lazily, so this never returns null.
	 */
	public UserPreferences getUserPreferences() {
		if (userPreferences == null) {
			userPreferences = new UserPreferences();
		}
		return userPreferences;
	}

	public void setUserPreferences(UserPreferences userPreferences) {
		this.userPreferences = userPreferences;
	}

	public boolean isEmpty() {
		return empty;
	}

	private void setEmpty(boolean empty) {
		this.empty = empty;
	}

	/**
	 * Returns this so a user can be marked filled in while it is passed along.
	 */
	public User fillUp() {
		this.setEmpty(false);
		return this;
	}

	public void setTypeMailPassword() {
		mType = 1;
	}

	public void setTypeFacebook() {
		mType = 2;
	}

	public boolean isTypeMailPassword() {
		return (mType == 1);
	}

	public boolean isTypeFacebook() {
		return (mType == 2);
	}

	/**
	 * @return the status
	 */
	public UserStatus getStatus() {
		return mStatus;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(UserStatus status) {
		mStatus = status;
	}

	/**
	 * @return the mReadyForAutoLogin
	 */
	public boolean isReadyForAutoLogin() {
		return mReadyForAutoLogin;
	}

	/**
	 * @param mReadyForAutoLogin the mReadyForAutoLogin to set
	 */
	public void setReadyForAutoLogin(boolean mReadyForAutoLogin) {
		this.mReadyForAutoLogin = mReadyForAutoLogin;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return mPassword;
	}

	/**
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		mPassword = password;
	}

	/**
	 * @return the gender
	 */
	public Gender getGender() {
		return mGender;
	}

	/**
	 * @param gender the gender to set
	 */
	public void setGender(Gender gender) {
		mGender = gender;
	}

	/**
	 * @return the lastName
	 */
	public String getLastName() {
		return mLastName;
	}

	/**
	 * @param lastName the lastName to set
	 */
	public void setLastName(String lastName) {
		mLastName = lastName;
	}

	/**
	 * @return the firstName
	 */
	public String getFirstName() {
		return mFirstName;
	}

	/**
	 * @param firstName the firstName to set
	 */
	public void setFirstName(String firstName) {
		mFirstName = firstName;
	}

	/**
	 * @return the mail
	 */
	public String getMail() {
		return mMail;
	}

	/**
	 * @param mail the mail to set
	 */
	public void setMail(String mail) {
		mMail = mail;
	}

	/**
	 * @return the address
	 */
	public String getAddress() {
		return mAddress;
	}

	/**
	 * @param address the address to set
	 */
	public void setAddress(String address) {
		mAddress = address;
	}

	/**
	 * @return the postCode
	 */
	public String getPostCode() {
		return mPostCode;
	}

	/**
	 * @param postCode the postCode to set
	 */
	public void setPostCode(String postCode) {
		this.mPostCode = postCode;
	}

	/**
	 * @return the town
	 */
	public String getTown() {
		return mTown;
	}

	/**
	 * @param town the town to set
	 */
	public void setTown(String town) {
		mTown = town;
	}

	/**
	 * @return the mobile
	 */
	public String getMobile() {
		return mMobile;
	}

	/**
	 * @param mobile the mobile to set
	 */
	public void setMobile(String mobile) {
		mMobile = mobile;
	}

	/**
	 * @return the userID
	 */
	public String getUserID() {
		return mUserID;
	}

	/**
	 * @param userID the userID to set
	 */
	public void setUserID(String userID) {
		mUserID = userID;
	}

	/**
	 * @return the token
	 */
	public String getToken() {
		return mToken;
	}

	/**
	 * @param token the token to set
	 */
	public void setToken(String token) {
		mToken = token;
		// Each new token restarts the validity window checked by checkIfTokenIfValid().
		mTokenDate = System.currentTimeMillis();
	}

	public boolean checkIfTokenIfValid() {
		// 300000 ms is 5 minutes, and the bound is strict. If no token was ever set, mTokenDate is
		// 0 and the check fails.
		return System.currentTimeMillis() - mTokenDate < 300000; // 5min
	}

	/**
	 * @return the receiveNewsletter
	 */
	public Boolean getReceiveNewsletter() {
		// Boxes the primitive field, so the result is never null.
		return mReceiveNewsletter;
	}

	/**
	 * @param receiveNewsletter the receiveNewsletter to set
	 */
	public void setReceiveNewsletter(boolean receiveNewsletter) {
		mReceiveNewsletter = receiveNewsletter;
	}

	/**
	 * @return the receiveSms
	 */
	public Boolean getReceiveSms() {
		return mReceiveSms;
	}

	/**
	 * @param receiveSms the receiveSms to set
	 */
	public void setReceiveSms(boolean receiveSms) {
		mReceiveSms = receiveSms;
	}

	/**
	 * @param status the stepin status to set
	 * @param statusMessage the stepin status message to set
	 */
	public void setStepinStatusMessage(int status, String statusMessage) {
		mStepinStatus = status;
		mStepinStatusMessage = statusMessage;
	}

	public int getStepinStatus() {
		return mStepinStatus;
	}

	public String getStepinStatusMessage() {
		return mStepinStatusMessage;
	}

	/**
	 * @return the mStepinData
	 */
	public StepinData getStepinData() {
		// Created lazily, so this never returns null.
		if (mStepinData == null) {
			mStepinData = new StepinData();
		}
		return mStepinData;
	}

	/**
	 * @param stepinData the stepinData to set
	 */
	public void setStepinData(StepinData stepinData) {
		mStepinData = stepinData;
	}

	/**
	 * @param mFBCreationToken the mFBCreationToken to set
	 */
	public void setFBCreationToken(String mFBCreationToken) {
		this.mFBCreationToken = mFBCreationToken;
	}

	/**
	 * @return the mFBCreationToken
	 */
	public String getFBCreationToken() {
		return mFBCreationToken;
	}

	/**
	 * @return a base64 encoded string containing firstName, lastName, mail, mobile, userID separated by |
	 */
	public String getUserEncodedForCritizr() {
		String toEncode = "";
		if (mFirstName!=null)
			toEncode += mFirstName;
		toEncode += "|";
		if (mLastName!=null)
			toEncode += mLastName;
		toEncode += "|";
		if (mMail!=null)
			toEncode += mMail;
		toEncode += "|";
		if (mMobile!=null)
			toEncode += mMobile;
		toEncode += "|";
		toEncode += mUserID;
		try {
			// URL_SAFE uses '-' and '_' instead of '+' and '/'. NO_WRAP keeps the output on one
			// line. Padding is kept.
			return Base64.encodeToString(toEncode.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP );
		} catch (UnsupportedEncodingException e) {
			Timber.w(e, "Error encoding user for Critizr");
		}
		// Returned only when the UTF-8 conversion throws.
		return null;
	}

	/**
	 * @return a JSONObject v2 corresponding to the user.
	 * 
	 * 	civility:	Gender value of the customer, "" if unknown
	 * 	lastname:	Lastname of the customer
	 * 	firstname:	Firstname of the customer 
	 * 	email:	Email addresse of the customer 
	 * 	password:	Password for the customer account
	 * 	preferences:	Union value of preferences
	 * 	postal_code:	Postal code
	 * 	city:	City
	 * 	address:	Address
	 * 	mobile:	Mobile phone
	 * 	newsletters[]:	Newsletter array (1 value for each newsletter)
	 * 		action:	Action for the newsletter, values: subscribe,unsubscribe
	 * 		id:	Id of the Newsletter
	 * 
	 */
	public JSONObject getUserParamsV2(boolean setPassword) throws JSONException {
		JSONObject userParams = new JSONObject();
		userParams.put("email",getMail());
		// Sends the numeric Gender value, or an empty string when the gender is null or UNKNOWN.
		if ((getGender()!=null) && (getGender()!=Gender.UNKNOWN))
			userParams.put("civility",getGender().getValue());
		else 
			userParams.put("civility","");

		// When setPassword is false the key is left out entirely; when it is true, a blank
		// password is sent as "".
		if (setPassword) {
			if ((StringUtils.isNotBlank(getPassword()))) {
				userParams.put("password",getPassword());	
			} else {
				//sans password, le champ est laissé vide
				userParams.put("password","");	
			}
		}

		// Blank optional fields are omitted rather than sent as empty strings.
		if ((StringUtils.isNotBlank(getLastName())))
			userParams.put("lastname",getLastName());	
		if ((StringUtils.isNotBlank(getFirstName())))
			userParams.put("firstname",getFirstName());	
		if ((StringUtils.isNotBlank(getPostCode())))
			userParams.put("postal_code",getPostCode());	
		if ((StringUtils.isNotBlank(getTown())))
			userParams.put("city",getTown());	
		if ((StringUtils.isNotBlank(getAddress())))
			userParams.put("address",getAddress());	
		if ((StringUtils.isNotBlank(getMobile())))
			userParams.put("mobile",getMobile());	
		// Preferences come from ConnectionManager, not from this user's UserPreferences.
		userParams.put("preferences",ConnectionManager.getPreferencesArrayV2());
		JSONObject smsNewsletterParams = new JSONObject();
		// Both newsletter entries are always sent; a false flag yields an explicit "unsubscribe".
		smsNewsletterParams.put("action",getReceiveSms()?"subscribe":"unsubscribe");
		smsNewsletterParams.put("id",fr.zenrevan.chorus.Config.CENTER_SMS_ID);
		JSONObject emailNewsletterParams = new JSONObject();
		emailNewsletterParams.put("action",getReceiveNewsletter()?"subscribe":"unsubscribe");
		emailNewsletterParams.put("id",fr.zenrevan.chorus.Config.CENTER_NEWSLETTER_ID);
		JSONArray newslettersParams = new JSONArray();
		newslettersParams.put(smsNewsletterParams);
		newslettersParams.put(emailNewsletterParams);
		userParams.put("newsletters", newslettersParams);
		return userParams;
	}

	/**
	 * @return a JSONObject v2 corresponding to the user.
	 * 	password:	Password for the customer account
	 * 
	 */
	public JSONObject getUserParamsOnlyPasswordV2() throws JSONException {
		JSONObject userParams = new JSONObject();
		if ((StringUtils.isNotBlank(getPassword()))) {
			userParams.put("password",getPassword());	
		} else {
			//sans password, le champ est laissé vide
			userParams.put("password","");	
		}
		return userParams;
	}

	public void setGoloyalV2(GoloyalV2Account goloyalV2) {
		this.goloyalV2 = goloyalV2;
	}

	/**
	 * @return a CustomerInfo GoloyalV2 corresponding to the user.
	 * 
	 */
	public CustomerInfo getGoloyalV2CustomerInfo() {
		// Every field except email gets a non-empty placeholder. Text fields become ".", birthday
		// is always ".", and the mobile number becomes "0". The email is passed through even when
		// null.
		CustomerInfo customer = new CustomerInfo();
		if ((mFirstName!=null) && (mFirstName.length()>0))
			customer.setFirstName(mFirstName);
		else {
			customer.setFirstName(".");
		}
		if ((mLastName!=null) && (mLastName.length()>0))
			customer.setLastName(mLastName);
		else {
			customer.setLastName(".");
		}
		if ((mAddress!=null) && (mAddress.length()>0))
			customer.setAddress(mAddress);
		else {
			customer.setAddress(".");
		}
		// Only a value of exactly 5 characters is kept. For example, "7500" or "750001" becomes
		// "99999".
		if ((mPostCode!=null) && (mPostCode.length()==5))
			customer.setZipCode(mPostCode);
		else {
			customer.setZipCode("99999");
		}
		if ((mTown!=null) && (mTown.length()>0))
			customer.setCity(mTown);
		else {
			customer.setCity(".");
		}
		customer.setBirthday(".");
		if ((mMobile!=null) && (mMobile.length()>0)) 
			customer.setMobile(mMobile);
		else {
			customer.setMobile("0");
		}
		customer.setEmail(mMail);
		if  (mGender == Gender.MALE) {
			customer.setGender(CustomerInfo.Gender.MALE);			
		} else if (mGender == Gender.FEMALE) {
			customer.setGender(CustomerInfo.Gender.FEMALE);
		} else if (mGender == Gender.UNKNOWN) {
			customer.setGender(CustomerInfo.Gender.NONE);
		} else {
			customer.setGender(CustomerInfo.Gender.NONE);
		}

		if (mReceiveNewsletter) {
			customer.setOptInEmail(true);
		} else {
			customer.setOptInEmail(false);			
		}

		if (mReceiveSms) {
			customer.setOptInSms(true);			
		} else {
			customer.setOptInSms(false);
		}
		return customer;
	}

	/**
	 * Enumeration des états possibles de l'user
	 *
	 */
	public enum UserStatus {
		/**
		 * Wire codes of the account state; 0x63 is 99. Codes with no match map to UNKNOWN through
		 * fromValue.
		 */
		NEED_USER_INFO(0x00),
		NEED_BRAND_INFO(0x01),
		COMPLETE(0x02),
		UNKNOWN(0x03),
		CREATE(0x63);

		private int value;

		UserStatus(int value) {
			this.value = value;
		}

		/**
		 * Linear scan over the five constants; any unmatched code returns UNKNOWN instead of
		 * throwing.
		 */
		public static UserStatus fromValue(int value) {
			for (UserStatus status : UserStatus.values()) {
				if (status.value == value) {
					return status;
				}
			}
			return UNKNOWN;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Enumeration of possible genders, unknown for unmatched values
	 * 
	 */
	public enum Gender {
		UNKNOWN(0x00),
		MALE(0x01),
		FEMALE(0x02);

		private int value;

		Gender(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Any unmatched code returns UNKNOWN instead of throwing.
		 */
		public static Gender fromValue(int value) {
			for (Gender gender : Gender.values()) {
				if (gender.value == value) {
					return gender;
				}
			}
			return UNKNOWN;
		}
	}
}
