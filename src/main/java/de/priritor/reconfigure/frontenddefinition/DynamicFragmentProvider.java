package de.priritor.reconfigure.frontenddefinition;

import jakarta.annotation.Nullable;

/**
 * A class implementing this interface is responsible for generating a JSON fragment of the frontendDefinition dynamically
 */
public interface DynamicFragmentProvider {
    /**
     * Return a fragment as String containing the json used to construct frontendDefinition associated with the provided identifier
     * @param identifier Identifies the to-be-generated fragment
     * @return a String, which may contain json, associated with the identifier, or null, if no such fragment exists or could
     * not be generated
     */
    @Nullable
    String provideFragment(String identifier);

    /**
     * Used when no provider is given, so every dynamic include turns into a "Failed to load
     * dynamic fragment" message.
     */
    class NullDynamicFragmentProvider implements DynamicFragmentProvider {

        @Override
        public String provideFragment(String identifier) {
            return null;
        }
    }
}
