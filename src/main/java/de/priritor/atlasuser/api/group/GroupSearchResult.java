package de.priritor.atlasuser.api.group;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.Collections;

/**
 * Class representing the results from a group search.
 * */
public class GroupSearchResult
{
    /**
     * Fixed by the constructor that was used and never changed afterwards, so callers should check
     * it before reading counts or groups.
     */
    private final boolean success;
    private int startIndex;
    private int totalGroupCount;
    /**
     * Starts as an empty list so a failed result, or a null collection passed in, still yields a
     * non-null collection and a count of zero.
     */
    @Nonnull private Collection<AtlasGroup> groups = Collections.emptyList();

    /**
     * Only set by the failure constructor, and stays null on success.
     */
    @Nullable
    private Exception exception;

    /**
     * Creates a GroupSearchResult for a successful group search.
     *
     * @param startIndex The search startIndex.
     * @param totalGroupCount  Total number of groups.
     * @param groups      Collection of the groups in the search results.
     * */
    public GroupSearchResult(int startIndex, int totalGroupCount, @Nullable Collection<AtlasGroup> groups)
    {
        this.startIndex = startIndex;
        this.totalGroupCount = totalGroupCount;
        // A null argument keeps the empty default list in place of storing null.
        if(groups != null) this.groups = groups;
        this.success = true;
    }

    /**
     * Creates a GroupSearchResult for a failed group search.
     * @param exception The exception that caused the failure.
     * */
    public GroupSearchResult(Exception exception)
    {
        // On failure startIndex and totalGroupCount keep their default of 0, so they mean nothing
        // here.
        this.exception = exception;
        this.success = false;
    }

    public int getStartIndex()
    {
        return startIndex;
    }

    /**
     * This is the total number of matches reported by the search, which can be more than
     * getCount() when results were paged.
     */
    public int getTotalGroupCount()
    {
        return totalGroupCount;
    }

    @Nonnull
    public Collection<AtlasGroup> getGroups()
    {
        // Returns the collection passed to the constructor as it is, so changes made to it by the
        // caller show up here.
        return groups;
    }

    /**
     * The number of groups on this page only, which can differ from getTotalGroupCount().
     */
    public int getCount(){
        return groups.size();
    }

    public boolean isSuccess()
    {
        return success;
    }

    @Nullable
    public Exception getException()
    {
        return exception;
    }


}
