// Stand-in for the country picker library's selection listener (com.mukesh.countrypicker, obfuscated
// name i.b_2).
package com.mukesh.countrypicker.i;

import com.mukesh.countrypicker.c_2;

public interface b_2 {
    /** Called with the country the user picked. */
    void a(c_2 country);
}
