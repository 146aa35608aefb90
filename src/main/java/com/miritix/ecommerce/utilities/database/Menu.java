/*
 * Describes the menu table: the code, id, name, form, parent, path and icon of each entry plus
 * audit columns, with the create and drop SQL built once from that list.
 */
package com.miritix.ecommerce.utilities.database;

class Menu extends AppBaseColumns {
    private String name = "menu";
    private String[] column = new String[]{"code", "id", "name", "note", "form", "parent", "path", "icon",
            "created_user", "created_time", "modified_user", "modified_time",
            columnUpdated};
    private String[] ddl = super.setDdl(name, column);

    protected String getName() {
        return name;
    }

    protected String[] getColumns() {
        return column;
    }

    protected String getDDL(int type) {
        if (type < ddl.length) {
            return ddl[type];
        } else {
            return null;
        }
    }
}
