/*
 * Turns an exception into error fields on a user result builder, choosing an error type from the
 * exception's runtime class and returning the builder that the chained setters yield. The checks
 * run top to bottom, so an exception that is a subclass of an earlier case takes that branch. Only
 * the final fallback attaches captured exception details through ExceptionInfo; the named cases
 * carry just a message and a type.
 */
package de.priritor.atlasuser.impl;

import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.UserNotFoundException;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.exception.AtlasUserNotUniqueException;
import de.priritor.atlasuser.api.exception.AttributeNotSearchableException;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;

public class ExceptionToResultBuilderMapper {
  /**
   * Only the static map method is meant to be used, so instances are blocked.
   */
  private ExceptionToResultBuilderMapper() {}

  public static AtlasUserResultBuilder map(final AtlasUserResultBuilder resultBuilder,
      final Exception e) {

    if (e instanceof UserNotFoundException) {
      return resultBuilder.errorString(e.getMessage())
          .errorType(AtlasUserResult.ErrorType.NOT_FOUND);

    } else if (e instanceof final DirectoryNotFoundException directoryNotFoundException) {
      // Name and id are joined by a colon, e.g. name "ldap" with id 3 gives "Directory ldap:3 was
      // not found".
      return resultBuilder
          .errorString("Directory " + directoryNotFoundException.getDirectoryName() + ":"
              + directoryNotFoundException.getId() + " was not found")
          .errorType(AtlasUserResult.ErrorType.DIRECTORY_NOT_FOUND);

    } else if (e instanceof AtlasUserNotUniqueException) {
      return resultBuilder.errorString("User is not unique")
          .errorType(AtlasUserResult.ErrorType.NOT_UNIQUE);

    } else if (e instanceof AttributeNotSearchableException) {
      return resultBuilder.errorString(e.getMessage())
          .errorType(AtlasUserResult.ErrorType.INVALID_SEARCH_ATTRIBUTE);

    } else {
      // Anything not matched above is reported as OPERATION_FAILED and keeps the exception's
      // details alongside its message.
      return resultBuilder.errorString(e.getMessage()).exceptionInfo(ExceptionInfo.from(e))
          .errorType(AtlasUserResult.ErrorType.OPERATION_FAILED);
    }
  }
}
