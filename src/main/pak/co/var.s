7ms,0
7RZ,0
7HT,0
7tb,0
