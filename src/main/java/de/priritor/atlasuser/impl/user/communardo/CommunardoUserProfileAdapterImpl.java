/*
 * Connects AtlasUser attributes to Communardo profile element data, keying each attribute as
 * "COMMUNARDO_UP." followed by the numeric element id. Reading fetches all element data of one
 * user, turns each value into a string set through readValueAsStringSet and adds it to the
 * caller's builder. Writing scans the user's attribute keys for that prefix, looks up the element
 * and dispatches on the element's exact class to a type-specific update overload, which builds the
 * data object and stores it. All three interface methods run their work inside the
 * TransactionTemplate. Select options travel as their numeric ids written as strings, and an
 * unusable id ends the update with an OPERATION_FAILED result.
 */
package de.priritor.atlasuser.impl.user.communardo;

import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;

import de.communardo.atlassian.plugins.userprofile.external.api.model.data.AutocompleteProfileElementData;
import de.communardo.atlassian.plugins.userprofile.external.api.model.data.MultiSelectProfileElementData;
import de.communardo.atlassian.plugins.userprofile.external.api.model.data.ProfileElementData;
import de.communardo.atlassian.plugins.userprofile.external.api.model.data.SingleSelectProfileElementData;
import de.communardo.atlassian.plugins.userprofile.external.api.model.data.TextBasedProfileElementData;
import de.communardo.atlassian.plugins.userprofile.external.api.model.data.UserProfileElementData;
import de.communardo.atlassian.plugins.userprofile.external.api.model.elements.AutocompleteProfileElement;
import de.communardo.atlassian.plugins.userprofile.external.api.model.elements.MultiSelectProfileElement;
import de.communardo.atlassian.plugins.userprofile.external.api.model.elements.OptionedProfileElement;
import de.communardo.atlassian.plugins.userprofile.external.api.model.elements.ProfileElement;
import de.communardo.atlassian.plugins.userprofile.external.api.model.elements.SingleSelectProfileElement;
import de.communardo.atlassian.plugins.userprofile.external.api.model.elements.TextBasedProfileElement;
import de.communardo.atlassian.plugins.userprofile.external.api.model.elements.UserProfileElement;
import de.communardo.atlassian.plugins.userprofile.external.api.service.UppProfileElementDataManager;
import de.communardo.atlassian.plugins.userprofile.external.api.service.UppProfileElementManager;
import de.priritor.atlasuser.api.exception.AtlasUserRuntimeException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommunardoUserProfileAdapterImpl implements CommunardoUserProfileAdapter {

	private static final Logger logger = LoggerFactory.getLogger(CommunardoUserProfileAdapterImpl.class);

	// prefix of the AtlasUser attribute keys that map to Communardo profile element ids
	private static final String ATLASUSER_PREFIX_COMMUNARDO_UP = "COMMUNARDO_UP.";

	/**
	 * Both managers are taken from their trackers once, in the constructor, and kept for the
	 * lifetime of this instance; DelegatingCommunardoProfileAdapter notices services going away
	 * and drops this object.
	 */
	private final UppProfileElementManager profileElementManager;
	private final UppProfileElementDataManager profileElementDataManager;
	private final TransactionTemplate transactionTemplate;


	/**
	 * ServiceTracker.getService returns null when nothing is tracked, so construction fails with
	 * AtlasUserRuntimeException unless both services are present at that moment.
	 */
	public CommunardoUserProfileAdapterImpl(TransactionTemplate transactionTemplate, ServiceTracker<?,?> uppProfileElementManagerTracker, ServiceTracker<?,?> uppProfileElementDataManagerTracker) {

		this.transactionTemplate = transactionTemplate;

		this.profileElementDataManager = (UppProfileElementDataManager) uppProfileElementDataManagerTracker.getService();
		this.profileElementManager = (UppProfileElementManager) uppProfileElementManagerTracker.getService();

		if (this.profileElementManager == null || this.profileElementDataManager == null) {
			throw new AtlasUserRuntimeException("UppProfileElementManager or UppProfileElementDataManager is not available");
		}
	}

	@Override
	public Map<Integer,String> getAvailableAttributes() {

		// Builds a map from element id to element name; if two elements shared an id, the one
		// iterated later would win.
		return transactionTemplate.execute(() -> {

			Map<Integer, String> retMap = new HashMap<>();

			for (ProfileElement profileElement : profileElementManager.getProfileElements()) {
				retMap.put(profileElement.getId(), profileElement.getName());
			}

			return retMap;
		});
	}

	@Override
	public AtlasUserBuilder readProfileAttributes(@Nonnull String userKeyString, @Nonnull AtlasUserBuilder atlasUserBuilder) {

		// The builder is filled in place, so the callback returns null only because execute needs
		// a value, and that result is discarded.
		transactionTemplate.execute(() -> {

			UserKey userKey = new UserKey(userKeyString);

			// Returns one entry per profile element of the user; entries with null data are
			// skipped below.
			Map<ProfileElement, ProfileElementData> dataMap = profileElementDataManager.getProfileElementData(userKey);

			for (Map.Entry<ProfileElement, ProfileElementData> dataEntry : dataMap.entrySet()) {

				ProfileElement element = dataEntry.getKey();
				ProfileElementData<?> data = dataEntry.getValue();

				if (data != null) {
					// A null set means the element has no usable value, so the attribute is left
					// out rather than written as an empty set.
					Set<String> dataAsStringSet = readValueAsStringSet(data);
					if (dataAsStringSet != null) {
						// For example, element id 7 with text "Berlin" becomes attribute
						// "COMMUNARDO_UP.7" with value {"Berlin"}.
						atlasUserBuilder.with(ATLASUSER_PREFIX_COMMUNARDO_UP + element.getId(), dataAsStringSet);
					}
				}
			}

			return null;
		});

		return atlasUserBuilder;
	}

	@Override
	public AtlasUserResultBuilder updateProfileAttributes(@Nonnull String userKeyString, @Nonnull AtlasUser atlasUser, @Nonnull AtlasUserResultBuilder atlasUserResultBuilder, @Nullable AtlasUserBuilder simulatedResultingUserBuilder) {

		return transactionTemplate.execute(() -> {


			UserKey userKey = new UserKey(userKeyString);

			// Keys without the prefix belong to other attribute sources and are left untouched.
			for (String key : atlasUser.getAttributeKeys()) {

				if (key.startsWith(ATLASUSER_PREFIX_COMMUNARDO_UP)) {

					// "COMMUNARDO_UP.12" yields 12; a non-numeric suffix raises a
					// NumberFormatException, which this loop does not catch.
					int attributeId = Integer.parseInt(key.replace(ATLASUSER_PREFIX_COMMUNARDO_UP, ""));

					ProfileElement profileElement = profileElementManager.getProfileElement(attributeId);

					// An unknown id is only reported, and processing continues with the next key.
					if (profileElement == null) {
						atlasUserResultBuilder.addMessage("There is no profile element with id " + attributeId);
						continue;
					}

					try {
						// In simulation mode nothing is stored and the simulated builder is not
						// changed; only a message is recorded.
						if (simulatedResultingUserBuilder != null) {
							atlasUserResultBuilder.addMessage("Communardo Profile Attribute " + attributeId + " is ignored in simulation.");
						} else {
							boolean changed = this.update(userKey, profileElement, atlasUser.getAttributeValues(key));

							// ADDED takes precedence, so a newly created user is never downgraded
							// to UPDATED; the operation is only raised when the store reports a
							// real change.
							if (changed && atlasUserResultBuilder.getOperation() != AtlasUserResult.Operation.ADDED) {
								atlasUserResultBuilder.operation(AtlasUserResult.Operation.UPDATED);
							}
						}
					} catch (CommunardoUserProfileAdapterImpl.IllegalCommunardoIdentifierException e) {
						// Returns at once, so keys after the failing one are not processed, while
						// stores already issued for earlier keys are not undone here.
						return atlasUserResultBuilder.errorType(AtlasUserResult.ErrorType.OPERATION_FAILED).errorString(e.getMessage());
					}
				}
			}


			return atlasUserResultBuilder;
		});
	}


	/**
	 * Dispatch compares exact classes instead of using instanceof, so a subclass of any listed
	 * element type takes the else branch, is logged and counts as unchanged.
	 */
	public boolean update(@Nonnull UserKey userKey, @Nonnull ProfileElement profileElement, @Nullable Collection<String> values) throws IllegalCommunardoIdentifierException {

		if (profileElement.getClass().equals(TextBasedProfileElement.class)) {
			return this.update(userKey, (TextBasedProfileElement) profileElement, values);
		} else if (profileElement.getClass().equals(AutocompleteProfileElement.class)) {
			return this.update(userKey, (AutocompleteProfileElement) profileElement, values);
		} else if (profileElement.getClass().equals(MultiSelectProfileElement.class)) {
			return this.update(userKey, (MultiSelectProfileElement) profileElement, values);
		} else if (profileElement.getClass().equals(SingleSelectProfileElement.class)) {
			return this.update(userKey, (SingleSelectProfileElement) profileElement, values);
		} else if (profileElement.getClass().equals(UserProfileElement.class)) {
			return this.update(userKey, (UserProfileElement) profileElement, values);
		} else {
			logger.warn("ProfileElement {} is of unexpected type {}.", profileElement.getId(), profileElement.getClass().getSimpleName());
			return false;
		}
	}


	public boolean update(@Nonnull UserKey userKey, @Nonnull TextBasedProfileElement textBasedProfileElement, @Nullable Collection<String> values) {

		// Only the first value the collection's iterator yields is used; a null or empty
		// collection passes null data to the store.
		TextBasedProfileElementData data = values != null && !values.isEmpty() ? new TextBasedProfileElementData(values.iterator().next()) : null;

		return profileElementDataManager.storeProfileElementData(userKey, textBasedProfileElement, data);
	}

	public boolean update(@Nonnull UserKey userKey, @Nonnull AutocompleteProfileElement autocompleteProfileElement, @Nullable Collection<String> values) {

		// All values are copied into a set, so duplicates collapse to one entry.
		AutocompleteProfileElementData data = values != null && !values.isEmpty() ? new AutocompleteProfileElementData(new HashSet<>(values)) : null;

		return profileElementDataManager.storeProfileElementData(userKey, autocompleteProfileElement, data);
	}

	public boolean update(@Nonnull UserKey userKey, @Nonnull MultiSelectProfileElement multiSelectProfileElement, @Nullable Collection<String> values) throws IllegalCommunardoIdentifierException {

		if (values != null && !values.isEmpty()) {

			// Indexes the element's options by id so that each incoming value can be resolved in
			// constant time.
			Map<Integer, OptionedProfileElement.Option> optionMap = new HashMap<>();
			multiSelectProfileElement.getOptions().forEach(option -> optionMap.put(option.getId(), option));

			Set<OptionedProfileElement.Option> options = new HashSet<>();

			// Numeric ids the element does not offer are skipped silently; for example, with
			// options {3} the values ["3","99"] store {3}, while ["3","x"] throws on "x".
			for(String currentValue : values) {
				try {
					int optionId = Integer.parseInt(currentValue);
					if (optionMap.containsKey(optionId)) {
						options.add(optionMap.get(optionId));
					}
				} catch (NumberFormatException e) {
					throw new IllegalCommunardoIdentifierException(currentValue + " cannot be parsed to a number");
				}
			}

			// If no value matched an option, data with an empty option set is stored rather than
			// null.
			MultiSelectProfileElementData data = new MultiSelectProfileElementData(options);

			return profileElementDataManager.storeProfileElementData(userKey, multiSelectProfileElement, data);
		} else {
			return profileElementDataManager.storeProfileElementData(userKey, multiSelectProfileElement, null);
		}
	}

	public boolean update(@Nonnull UserKey userKey, @Nonnull SingleSelectProfileElement singleSelectProfileElement, @Nullable Collection<String> values) throws IllegalCommunardoIdentifierException {

		if (values != null && !values.isEmpty()) {

			String valueString = values.iterator().next();

			try {
				int optionId = Integer.parseInt(valueString);
				// Unlike the multi-select case, an id missing from the options is an error rather
				// than being skipped.
				Optional<OptionedProfileElement.Option> optionOpt = singleSelectProfileElement.getOptions().stream().filter(op -> op.getId() == optionId).findFirst();
				if (!optionOpt.isPresent()) {
					// Thrown inside the try block but not caught by the NumberFormatException
					// handler, so it propagates with its "No Communardo-identifier" message.
					throw new IllegalCommunardoIdentifierException(optionId);
				}

				return profileElementDataManager.storeProfileElementData(userKey, singleSelectProfileElement, new SingleSelectProfileElementData(optionOpt.get()));

			} catch (NumberFormatException e) {
				throw new IllegalCommunardoIdentifierException(valueString + " cannot be parsed to a number");
			}
		} else {
			return profileElementDataManager.storeProfileElementData(userKey, singleSelectProfileElement, null);
		}
	}

	public boolean update(@Nonnull UserKey userKey, @Nonnull UserProfileElement userProfileElement, @Nullable Collection<String> values) {

		if (values != null && !values.isEmpty()) {

			String valueString = values.iterator().next();

			// The first value is taken as the key of the referenced user; whether that user exists
			// is not checked here.
			UserKey userKeyToWrite = new UserKey(valueString);

			return profileElementDataManager.storeProfileElementData(userKey, userProfileElement, new UserProfileElementData(userKeyToWrite));
		} else {
			return profileElementDataManager.storeProfileElementData(userKey, userProfileElement, null);
		}
	}


	@Nullable
	public Set<String> readValueAsStringSet(ProfileElementData<?> profileElementData) {

		// Reverses the update overloads: select options come back as id strings, and user
		// references come back as the key's string value.
		if (profileElementData instanceof TextBasedProfileElementData data) {
			String text = data.getText();
			if (text != null) {
				return Collections.singleton(text);
			} else {
				return null;
			}
		} else if (profileElementData instanceof AutocompleteProfileElementData data) {
			// An empty value collection is reported as null, so readProfileAttributes omits the
			// attribute.
			if (data.getValues().isEmpty()) {
				return null;
			} else {
				return new HashSet<>(data.getValues());
			}
		} else if (profileElementData instanceof MultiSelectProfileElementData data) {
			if (data.getOptions().isEmpty()) {
				return null;
			} else {
				// For example, selected options with ids 2 and 5 give {"2","5"}, in no defined
				// order.
				return data.getOptions().stream().map(it -> String.valueOf(it.getId())).collect(Collectors.toSet());
			}
		} else if (profileElementData instanceof SingleSelectProfileElementData data) {
			if (data.getOption() == null) {
				return null;
			} else {
				return Collections.singleton(String.valueOf(data.getOption().getId()));
			}
		} else if (profileElementData instanceof UserProfileElementData data) {

			UserKey key = data.getUserKey();
			if (key != null) {
				return Collections.singleton(data.getUserKey().getStringValue());
			} else {
				return null;
			}
		} else {
			// Any other data type is exposed through its toString result, so reading never drops
			// it.
			return Collections.singleton(profileElementData.toString());
		}

	}

	/**
	 * A checked exception, caught in updateProfileAttributes, whose message becomes the result's
	 * error string.
	 */
	private static class IllegalCommunardoIdentifierException extends Exception {

		public IllegalCommunardoIdentifierException(String message) {
			super(message);
		}

		public IllegalCommunardoIdentifierException(int identifier) {
			super("No Communardo-identifier " + identifier + " available");
		}
	}
}
