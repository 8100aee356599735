/*
 * Declares factories that turn string filter values into MailsAbstractFragment.ActionItem objects
 * for include, exclude, sort and group filters, with include and exclude also available tied to a
 * resource id.
 */
package ru.pelraro.fragments.mailbox;

public interface MailsFilterFactory {
    MailsAbstractFragment.ActionItem createFilterForId(int rId, String... filter);
    MailsAbstractFragment.ActionItem createFilter(String... filter);
    MailsAbstractFragment.ActionItem createExcludeFilterForId(int rId, String... filter);
    MailsAbstractFragment.ActionItem createExcludeFilter(String... filter);
    MailsAbstractFragment.ActionItem createSortFilter(String... filter);
    MailsAbstractFragment.ActionItem createGroupFilter(String... filter);
}
