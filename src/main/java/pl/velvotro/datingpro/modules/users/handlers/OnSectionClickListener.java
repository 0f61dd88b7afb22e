/*
 * Do-nothing click callbacks, with and without a Section, for subclasses to override.
 */
package pl.velvotro.datingpro.modules.users.handlers;

import pl.velvotro.application.fieldeditor.Section;

public class OnSectionClickListener {
    public void onClick() {
    }

    public void onClick(Section code) {

    }
}
