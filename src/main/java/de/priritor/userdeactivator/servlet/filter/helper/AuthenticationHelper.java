package de.priritor.userdeactivator.servlet.filter.helper;

import jakarta.inject.Named;

/**
 * Authentication support shared by the servlet filters through
 * {@link de.priritor.userdeactivator.provider.InternalProvider#authenticationHelper}. The filters
 * use no member of it yet; it is a bean on every product so the provider can be built.
 */
@Named
public class AuthenticationHelper {
}
